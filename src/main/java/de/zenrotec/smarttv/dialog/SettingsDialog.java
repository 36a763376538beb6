/*
 * Builds a settings dialog that loads stored preferences into four spinners and two checkboxes and
 * writes them back only from the OK button's listener. Loading happens inside onCreateDialog after
 * the AlertDialog is created. Saving reads the widgets captured as final locals and then calls
 * NotificationWindow.applySettings. Volume and duration are stored as numbers derived from spinner
 * positions, and the message count as the selected string parsed to an int. Each spinner turns its
 * label yellow while focused and white otherwise, and selecting a sound entry other than the first
 * plays it.
 */
package de.zenrotec.smarttv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.adapter.RingtoneAdapter;
import de.zenrotec.smarttv.notifications.BaseDialogFragment;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.server.service.NotificationWindow;

import java.util.Map;

/**
 * The settings dialog
 */
public final class SettingsDialog extends BaseDialogFragment {

    /**
     * Held in a field so the OK listener can map the selected ringtone title to its Uri through
     * the adapter's ringtones map.
     */
    private RingtoneAdapter ringtoneAdapter;

    /**
     * Create the dialog
     *
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is attached only through the builder's setView
        // below.
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_settings, null);

        // Get the layout elements
        final Spinner spinnerCount = (Spinner) view.findViewById(R.id.spinner_count);
        final Spinner spinnerSound = (Spinner) view.findViewById(R.id.spinner_sound);
        final Spinner spinnerVolume = (Spinner) view.findViewById(R.id.spinner_volume);
        final Spinner spinnerDuration = (Spinner) view.findViewById(R.id.spinner_duration);

        final TextView textCount = (TextView) view.findViewById(R.id.textCount);
        final TextView textSound = (TextView) view.findViewById(R.id.textSound);
        final TextView textVolume = (TextView) view.findViewById(R.id.textVolume);
        final TextView textDuration = (TextView) view.findViewById(R.id.textDuration);

        final CheckBox saveMessagesCheck = (CheckBox) view.findViewById(R.id.checkBoxSaveMessages);
        final CheckBox disableScreensaverCheck = (CheckBox) view.findViewById(R.id.checkBoxDisableScreensaver);
        // The count entries as strings. The selection loop parses each one, so every entry must
        // parse as an int or Integer.valueOf throws.
        final String[] spinnerValues = getAppResources().getStringArray(R.array.spinner_values_count);

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(R.string.menu_setup);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The selected count string is parsed back to an int; it comes from the same array
                // that the selection loop searches.
                PreferenceStore.getInstance(getActivity()).putInt("max_message_count", Integer.valueOf((String) spinnerCount.getSelectedItem()));
                PreferenceStore.getInstance(getActivity()).putBoolean("save_messages", saveMessagesCheck.isChecked());
                PreferenceStore.getInstance(getActivity()).putBoolean("wakeup", disableScreensaverCheck.isChecked());
                // Volume is stored as a percentage in steps of 25: position 0 gives 25 and
                // position 3 gives 100. Loading reverses this on the spinnerVolume selection line.
                PreferenceStore.getInstance(getActivity()).putInt("ringtone_volume", (spinnerVolume.getSelectedItemPosition() + 1) * 25);
                // Duration is stored as the raw spinner position, so reordering the duration
                // entries changes the meaning of stored values.
                PreferenceStore.getInstance(getActivity()).putInt("ringtone_duration", spinnerDuration.getSelectedItemPosition());

                String ringtoneSelectedTitle = (String) spinnerSound.getSelectedItem();
                // The adapter field is set further down in onCreateDialog. It is read only when OK
                // is clicked, by which time it has been created.
                // Lookup is by the displayed title. A title with no Uri in the map stores a null
                // ringtone.
                Uri ringToneUri = ringtoneAdapter.ringtones.get(ringtoneSelectedTitle);

                if (ringToneUri == null)
                    PreferenceStore.getInstance(getHostActivity()).putString("ringtone", null);
                else
                    PreferenceStore.getInstance(getHostActivity()).putString("ringtone", ringToneUri.toString());

                NotificationWindow.applySettings();
            }
        });

        AlertDialog dlg = builder.create();

        // Searches for the stored count, defaulting to 20. selectionCount stops at the matching
        // index: for entries 5, 10, 20 and a stored 20 it ends at 2.
        int max_message_count = PreferenceStore.getInstance(getHostActivity()).getInt("max_message_count", 20);
        boolean countFound = false;
        int selectionCount = 0;
        for (String value : spinnerValues) {
            if (Integer.valueOf(value) == max_message_count) {
                countFound = true;
                break;
            }
            selectionCount++;
        }
        if (countFound)
            spinnerCount.setSelection(selectionCount);
        else
            spinnerCount.setSelection(3);

        ringtoneAdapter = new RingtoneAdapter(getHostActivity());
        spinnerSound.setAdapter(ringtoneAdapter);

        String storedRingtone = PreferenceStore.getInstance(getHostActivity()).getString("ringtone", null);
        // The stored Uri string, or null when no ringtone was saved, is turned into a spinner
        // position by the adapter.
        spinnerSound.setSelection(ringtoneAdapter.getPosition(storedRingtone));

        // Each spinner gets a listener of this form bound to its own label: yellow while focused,
        // white otherwise.
        spinnerCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    textCount.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
                else
                    textCount.setTextColor(getHostActivity().getResources().getColor(R.color.white));

            }
        });
        spinnerSound.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    textSound.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
                else
                    textSound.setTextColor(getHostActivity().getResources().getColor(R.color.white));

            }
        });
        spinnerSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position,
                                             long id) {
                // The first entry has no ringtone; others are looked up by their position in the map
                Uri selectedRingtoneUri = null;
                if (position != 0) {
                    int index = 0;
                    // Walks the map entries in iteration order, counting up to the spinner
                    // position, so position 2 takes the third entry. The map's iteration order
                    // must match the spinner's item order.
                    for (Map.Entry<String, Uri> entry : ringtoneAdapter.ringtones.entrySet()) {
                        if (index == position) {
                            selectedRingtoneUri = entry.getValue();
                            break;
                        }
                        index++;
                    }
                }
                // Nothing plays for position 0, or when the position is past the map's size,
                // because the Uri stays null.
                if (selectedRingtoneUri != null)
                    NotificationWindow.playRingtone(getHostActivity(), selectedRingtoneUri);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Reverses the stored volume with integer division: 75 / 25 - 1 = 2, and the default 25
        // selects position 0.
        spinnerVolume.setSelection(PreferenceStore.getInstance(getHostActivity()).getInt("ringtone_volume", 25) / 25 - 1);
        // The stored duration is used directly as the position, and the default 0 selects the
        // first entry.
        spinnerDuration.setSelection(PreferenceStore.getInstance(getHostActivity()).getInt("ringtone_duration", 0));

        // Saving messages defaults to on; the wakeup option defaults to off.
        saveMessagesCheck.setChecked(PreferenceStore.getInstance(getActivity()).getBoolean("save_messages", true));
        disableScreensaverCheck.setChecked(PreferenceStore.getInstance(getActivity()).getBoolean("wakeup", false));

        spinnerVolume.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    textVolume.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
                else
                    textVolume.setTextColor(getHostActivity().getResources().getColor(R.color.white));

            }
        });
        spinnerDuration.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    textDuration.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
                else
                    textDuration.setTextColor(getHostActivity().getResources().getColor(R.color.white));

            }
        });
        return dlg;

    }
}
