/*
 * Lists the available themes in a RecyclerView. Each row shows an image, a title and a radio
 * button that is checked for the current theme. Tapping a row's image or radio button marks that
 * row selected. It then returns the chosen ThemeItem to the hosting activity as result code 10002
 * under the key "theme item" and finishes that activity.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.theme.ThemeItem;

import app.common.ThemeManager2;

import java.util.ArrayList;

public class ThemeFragment extends Fragment
{
    private RecyclerView themeList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder>
    {
        /**
         * Radio button of the row currently shown as selected, or null; kept so a tap can uncheck
         * the previous choice without rebinding the list.
         */
        private RadioButton selectedRadio;
        private ArrayList<ThemeItem> themes;

        public ThemeAdapter(final ArrayList<ThemeItem> themes) {
            this.themes = themes;
        }
        public class ThemeViewHolder extends RecyclerView.ViewHolder{
            public final ImageView image;
            public final TextView title;
            public final RadioButton radioButton;
            public ThemeViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.theme_image);
                title = (TextView) v.findViewById(R.id.theme_title);
                radioButton = (RadioButton) v.findViewById(R.id.theme_radio_button);
            }
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.theme_item, parent, false);
            ThemeViewHolder holder = new ThemeViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ThemeViewHolder holder, int position) {
            final ThemeItem item = themes.get(position);
            holder.title.setText(item.getTitleResId());
            holder.image.setImageResource(item.getImageResId());
            // A theme counts as current when the stored theme id equals its title resource id, so
            // the title ids double as theme ids.
            boolean isCurrent = ThemeManager2.getCurrentThemeId(getActivity()) == item.getTitleResId();
            holder.radioButton.setChecked(isCurrent);
            // Row views are recycled. When the holder that was the selected one is rebound to
            // another theme, the reference is dropped, so a later tap doesn't uncheck an unrelated
            // row.
            if (isCurrent) {
                selectedRadio = holder.radioButton;
            } else if (selectedRadio == holder.radioButton) {
                selectedRadio = null;
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecks the old row before checking the new one, so at most one visible
                    // radio is checked.
                    if (selectedRadio != null) {
                        selectedRadio.setChecked(false);
                    }
                    selectedRadio = holder.radioButton;
                    selectedRadio.setChecked(true);
                    Intent data = new Intent();
                    Bundle b = new Bundle();
                    b.putParcelable("theme item", item);
                    data.putExtras(b);
                    // The item travels in a Bundle inside the result Intent. Because the activity
                    // finishes here, the choice is applied by whoever receives the result, not by
                    // this fragment.
                    getActivity().setResult(10002, data);
                    getActivity().finish();
                }
            };
            holder.image.setOnClickListener(listener);
            holder.radioButton.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return themes.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.theme_layout, container, false);
        themeList = (RecyclerView)v.findViewById(R.id.theme_items);
        // The adapter uses the list from ThemeManager2 as given; its size drives getItemCount.
        ThemeAdapter adapter = new ThemeAdapter(ThemeManager2.getThemes());
        themeList.setAdapter(adapter);
        return v;
    }
}
