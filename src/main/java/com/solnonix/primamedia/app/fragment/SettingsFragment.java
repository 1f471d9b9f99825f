/*
 * Shows the app's settings as a list with one row per ListItem constant, in declaration order, and
 * saves changes through SettingsManager as soon as they are made. The adapter picks each row's
 * layout from its ItemType: a font-size radio group, a plain row that opens a rubric chooser
 * dialog, or a checkbox row tied to one stored flag. Rows read their current values from
 * SettingsManager when they are bound. Taps toggle a checkbox and store the new value, and may
 * start or stop DataManager updates or call MainActivity. The font size is stored as an index into
 * radioIds, so the radio ids and the stored values must stay in the same order.
 */
package com.solnonix.primamedia.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The position of each id here is the stored text-size value: 0 is small, 1 normal, 2 large.
     * getView uses the stored value directly as an index, so it must stay in 0..2.
     */
    private Integer[] radioIds = {R.id.small_size, R.id.normal_size, R.id.large_size};

    /**
     * A list view over radioIds, used only for indexOf. It returns -1 for an id that is not in the
     * list.
     */
    private List<Integer> radioIdsList = Arrays.asList(radioIds);

    private ListView mListView;

    /**
     * The ordinals double as ListView view types, so getViewTypeCount and getItemViewType stay
     * consistent as long as every type has a case in getView.
     */
    private static enum ItemType {
        FONTSIZE, SIMPLE, CHECK
    }

    /**
     * Row order and click positions both come from declaration order, because position indexes
     * items directly.
     */
    private static enum ListItem {

        /**
         * The title is 0 because the font-size row is never given text; getView reads title only
         * for SIMPLE and CHECK rows.
         */
        FONTSIZE(0, ItemType.FONTSIZE),
        RUBRICS_SWITCHING(R.string.rubrics_switching, ItemType.SIMPLE),
        OFFLINE_CONTENT_ACCESS(R.string.offline_content_access, ItemType.CHECK),
        UPDATING_ON_RUBRIC_OPENING(R.string.updating_on_rubric_opening, ItemType.CHECK),
        NAVIGATION_HELP(R.string.navigation_help, ItemType.CHECK);

        public final int title;
        public final ItemType type;

        ListItem(int title, ItemType type) {
            this.title = title;
            this.type = type;
        }
    }

    /**
     * Cached once, because values() builds a new array on each call.
     */
    private static final ListItem[] items = ListItem.values();

    public SettingsFragment() {
        super();
        // Gives the fragment an empty Bundle so getArguments() is not null for this instance.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The root of fragment_settings must itself be a ListView, or this cast fails.
        mListView = (ListView) inflater.inflate(R.layout.fragment_settings, container, false);
        assert mListView != null;

        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                return ItemType.values().length;
            }

            @Override
            public int getItemViewType(int position) {
                // Returning the row's type lets the ListView hand back only a convertView of the
                // same type, so getView can reuse one without checking its layout.
                return items[position].type.ordinal();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ListItem item = items[position];

                // Inflation and one-time setup happen only for new rows; recycled rows skip this
                // block and are only rebound below.
                if (convertView == null) {
                    switch (item.type) {
                        case FONTSIZE: {
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_font_size_layout, parent, false);
                            if (convertView == null) {
                                throw new NullPointerException();
                            }
                            RadioGroup group = (RadioGroup) convertView.findViewById(R.id.radio_group);
                            // The listener is set before check(), so the initial check also
                            // reaches onCheckedChanged and writes the same index back. For
                            // example, a stored 2 checks R.id.large_size and stores 2 again.
                            group.setOnCheckedChangeListener(SettingsFragment.this);
                            group.check(radioIds[SettingsManager.getTextSize(getActivity())]);
                            break;
                        }
                        case SIMPLE: {
                            convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                            break;
                        }
                        case CHECK: {
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.simple_list_item_multiple_choice, parent, false);
                            break;
                        }
                    }
                    // The styling applies only to rows whose inflated root is itself a TextView,
                    // such as simple_list_item_1.
                    if (convertView instanceof TextView) {
                        TextView textView = (TextView) convertView;
                        textView.setTextColor(getResources().getColor(R.color.text_gray));
                        // Converts 16dp to pixels for the current screen; at a density of 2.0 this
                        // gives 32 px, used for both padding and drawable padding.
                        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                        // getLayoutParams can return null, so the height is set to WRAP_CONTENT
                        // only when params exist.
                        if (layoutParams!=null) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        textView.setPadding(padding, padding, padding, padding);
                        textView.setCompoundDrawablePadding(padding);
                    }
                }

                if (convertView == null) {
                    throw new NullPointerException();
                }

                // Runs for new and recycled rows alike, so the text and checkbox state are
                // refreshed on each bind. The FONTSIZE row has no case because its radio state is
                // set only when it is created.
                switch (item.type) {
                    case SIMPLE: {

                        // On simple_list_item_1 the root TextView carries text1, so findViewById
                        // returns the row itself.
                        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

                        tv.setText(getResources().getString(item.title));

                        break;
                    }
                    case CHECK: {

                        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

                        tv.setText(getResources().getString(item.title));

                        // The multiple-choice row layout must contain a view with
                        // android.R.id.checkbox, or the cast or the setChecked call fails.
                        CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
                        switch (item) {
                            case OFFLINE_CONTENT_ACCESS: {
                                checkBox.setChecked(SettingsManager.getOfflineEnabled(getActivity()));
                                break;
                            }
                            case UPDATING_ON_RUBRIC_OPENING: {
                                checkBox.setChecked(SettingsManager.getOnEnterUpdateEnabled(getActivity()));
                                break;
                            }
                            case NAVIGATION_HELP: {
                                checkBox.setChecked(SettingsManager.getNavigationHelpEnabled(getActivity()));
                                break;
                            }
                        }

                        break;
                    }
                }

                return convertView;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ListItem item = items[position];

                switch (item.type) {
                    case SIMPLE: {
                        // SIMPLE applies only to RUBRICS_SWITCHING, which opens a multi-choice
                        // dialog of all categories.
                        final ArrayList<Category> categories = DataManager.getCategories(getActivity());

                        // With no categories the click does nothing and no dialog appears.
                        if (categories == null || categories.size() == 0) {
                            return;
                        }

                        String[] titles = new String[categories.size()];
                        boolean[] enabled = new boolean[categories.size()];
                        final ArrayList<String> enabledRubrics = new ArrayList<String>(); //modified enabled rubrics list
                        final ArrayList<String> disabledRubrics = new ArrayList<String>(); //modified disabled rubrics list

                        // titles[i] and enabled[i] line up with categories.get(i), and the
                        // dialog's which index relies on that.
                        for (int i = 0; i < categories.size(); i++) {
                            Category category = categories.get(i);
                            titles[i] = category.title;
                            enabled[i] = SettingsManager.getCategoryEnabled(getActivity(), category.id);
                        }

                        new AlertDialog.Builder(getActivity())
                                .setMultiChoiceItems(titles, enabled, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Records only the changes. Each toggle moves the id out
                                        // of one list and into the other, so the two lists never
                                        // share an id. Unchecking and then rechecking an enabled
                                        // category leaves it only in enabledRubrics.
                                        String id = categories.get(which).id;
                                        if (isChecked) {
                                            disabledRubrics.remove(id);
                                            enabledRubrics.add(id);
                                        } else {
                                            disabledRubrics.add(id);
                                            enabledRubrics.remove(id);
                                        }
                                    }
                                })
                                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing is stored until Done, so Cancel or dismissing
                                        // the dialog drops the pending lists. Because the lists
                                        // are disjoint, applying disabled before enabled gives the
                                        // same result as the reverse order.
                                        for (String id : disabledRubrics) {
                                            SettingsManager.setCategoryEnabled(getActivity(), id, false);
                                        }
                                        for (String id : enabledRubrics) {
                                            SettingsManager.setCategoryEnabled(getActivity(), id, true);
                                        }
                                        // Runs after all flags are written, so DataManager
                                        // rebuilds its active categories from the final choices.
                                        DataManager.refreshActiveCategories(getActivity());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        break;
                    }

                    case CHECK: {
                        // view is the clicked row. Its box is flipped on screen first, and the new
                        // isChecked() value is what gets stored.
                        CheckBox checkBox = ((CheckBox) view.findViewById((android.R.id.checkbox)));
                        checkBox.setChecked(!checkBox.isChecked());
                        switch (item) {
                            case OFFLINE_CONTENT_ACCESS: {
                                SettingsManager.setOfflineEnabled(getActivity(), checkBox.isChecked());
                                // Turning offline access on starts a full data update; turning it
                                // off stops any running updates.
                                if (checkBox.isChecked()) {
                                    DataManager.updateAllData(getActivity());
                                } else {
                                    DataManager.stopAllDataUpdating(getActivity());
                                }
                                break;
                            }
                            case UPDATING_ON_RUBRIC_OPENING: {
                                SettingsManager.setOnEnterUpdateEnabled(getActivity(), checkBox.isChecked());
                                break;
                            }
                            // Passes the new value to MainActivity's touch handling, saves it,
                            // then opens the news sections fragment at index 0. This path needs
                            // the host activity to be a MainActivity.
                            case NAVIGATION_HELP: {
                                ((MainActivity) getActivity()).setIgnoreTouches(checkBox.isChecked());
                                SettingsManager.setNavigationHelpEnabled(getActivity(), checkBox.isChecked());
                                ((MainActivity)getActivity()).openNewsSectionsFragment(0);
                            }
                        }
                    }
                }
            }
        });

        return mListView;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Converts the checked view id back to its stored index; R.id.normal_size gives 1.
        SettingsManager.setTextSize(getActivity(), radioIdsList.indexOf(checkedId));
    }
}
