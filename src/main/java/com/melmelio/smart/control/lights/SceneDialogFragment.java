/*
 * Builds each page's choices from the raw JSON presets, parsed once per view and filtered by the
 * device mode. It checks the entry that equals the scene it was given. The arguments from
 * instantiate (page, mode, existOneTemperature, sceneMode, scene) are read again on every page
 * change. Each Choice captures the value it sends, so a list click only calls choose and
 * dismisses. The parent fragment must implement the listener for that page.
 */
package com.melmelio.smart.control.lights;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Picks a scene for the parent fragment: page 0 the favourites, page 1 a white temperature or a
 * colour, page 2 a sequence; only what the mode of the devices allows (0 white, 1 colour, 2
 * both). The presets are the data of res/raw/scene_presets.json. A choice goes to the parent
 * fragment's listener and closes the picker.
 */
public class SceneDialogFragment extends DialogFragment {

    /**
     * These also index pageIds in onCreateView, so they must match that array's order.
     */
    public static final int PAGE_FAVORITES = 0;
    public static final int PAGE_COLORS = 1;
    public static final int PAGE_SEQUENCES = 2;

    private JSONObject mPresets;
    private ListView mList;

    /**
     * lastPage -1 means no remembered page. scene must be Serializable or null: an Integer
     * temperature for sceneMode 0, an HSV float array for 1, or a Sequence for 2, matching the
     * comparisons in showPage.
     */
    public static SceneDialogFragment instantiate(int lastPage, int mode, boolean existOneTemperature, int sceneMode, Object scene) {
        Bundle arguments = new Bundle();
        arguments.putInt("page", lastPage);
        arguments.putInt("mode", mode);
        arguments.putBoolean("existOneTemperature", existOneTemperature);
        arguments.putInt("sceneMode", sceneMode);
        arguments.putSerializable("scene", (Serializable) scene);
        SceneDialogFragment sceneDialogFragment = new SceneDialogFragment();
        sceneDialogFragment.setArguments(arguments);
        return sceneDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_scene, container, false);
        // The \\A delimiter makes next return the whole resource as one token.
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.scene_presets), "UTF-8").useDelimiter("\\A");
        try {
            mPresets = new JSONObject(scanner.next());
        } catch (JSONException e) {
            // A parse error stops the dialog's creation with an unchecked exception rather than
            // leaving an empty picker.
            throw new IllegalStateException(e);
        } finally {
            scanner.close();
        }
        mList = view.findViewById(R.id.scene_list);
        int mode = getArguments().getInt("mode");
        // Mode 0 is white only, so sequences are hidden. The colour page is hidden too when no
        // temperature exists, because for mode 0 it would list nothing.
        if (mode == 0) view.findViewById(R.id.page_sequences).setVisibility(View.GONE);
        if (mode == 0 && !getArguments().getBoolean("existOneTemperature")) view.findViewById(R.id.page_colors).setVisibility(View.GONE);
        int[] pageIds = {R.id.page_favorites, R.id.page_colors, R.id.page_sequences};
        for (int i = 0; i < pageIds.length; i++) {
            final int page = i;
            view.findViewById(pageIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPage(page);
                }
            });
        }
        int lastPage = getArguments().getInt("page");
        // Falls back to favourites when no page is remembered or the remembered page is hidden.
        // Otherwise lastPage must be 0 to 2, since it indexes pageIds. For example, lastPage 2
        // with mode 0 opens favourites.
        showPage(lastPage != -1 && view.findViewById(pageIds[lastPage]).getVisibility() == View.VISIBLE ? lastPage : PAGE_FAVORITES);
        return view;
    }

    /**
     * Rebuilds the list for one page from mPresets, so onCreateView must have parsed them first;
     * an unknown page number gives an empty list.
     */
    public void showPage(int page) {
        int mode = getArguments().getInt("mode");
        int sceneMode = getArguments().getInt("sceneMode");
        Object scene = getArguments().getSerializable("scene");
        // Final, so the click listener reads the same list the adapter shows.
        final ArrayList<Choice> choices = new ArrayList<>();
        try {
            switch (page) {
                case PAGE_FAVORITES:
                    JSONArray favorites = mPresets.getJSONArray("favorites");
                    for (int i = 0; i < favorites.length(); i++) {
                        JSONObject preset = favorites.getJSONObject(i);
                        final Favorite favorite = new Favorite();
                        favorite.name = preset.getString("name");
                        favorite.lightMode = preset.getInt("lightMode");
                        // A missing field becomes 0 and a missing colour becomes opaque white, so
                        // one record shape serves both white and colour favourites.
                        favorite.whiteTemperature = preset.optInt("whiteTemperature");
                        favorite.color = Color.parseColor(preset.optString("color", "#FFFFFFFF"));
                        favorite.whiteBrightness = preset.optInt("whiteBrightness");
                        favorite.colorBrightness = preset.optInt("colorBrightness");
                        // Mode 2 keeps every favourite; mode 0 or 1 keeps only those with the same
                        // lightMode. Favourites are never checked as current.
                        if (mode != 2 && favorite.lightMode != mode) continue;
                        choices.add(new Choice(favorite.name, false) {
                            @Override
                            void choose() {
                                ((OnFavoriteClickListener) getParentFragment()).onFavoriteClick(favorite);
                            }
                        });
                    }
                    break;
                case PAGE_COLORS:
                    JSONArray whites = mPresets.getJSONArray("whites");
                    // The checks sit in the loop condition, so they skip the whole list: mode 1 or
                    // no available temperature lists no whites.
                    for (int i = 0; mode != 1 && getArguments().getBoolean("existOneTemperature") && i < whites.length(); i++) {
                        final int temperature = whites.getJSONObject(i).getInt("temperature");
                        // Current when the scene is in white mode and holds an Integer equal to
                        // this temperature.
                        choices.add(new Choice(whites.getJSONObject(i).getString("name"), sceneMode == 0 && Integer.valueOf(temperature).equals(scene)) {
                            @Override
                            void choose() {
                                ((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(0, temperature);
                            }
                        });
                    }
                    JSONArray colors = mPresets.getJSONArray("colors");
                    for (int i = 0; mode != 0 && i < colors.length(); i++) {
                        final int color = Color.parseColor(colors.getJSONObject(i).getString("color"));
                        // The scene's colour is HSV, so it is converted to an ARGB int to compare.
                        // The instanceof test stops a scene of another type from failing the cast.
                        choices.add(new Choice(colors.getJSONObject(i).getString("name"), sceneMode == 1 && scene instanceof float[] && Color.HSVToColor((float[]) scene) == color) {
                            @Override
                            void choose() {
                                ((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(1, color);
                            }
                        });
                    }
                    break;
                case PAGE_SEQUENCES:
                    JSONArray sequences = mPresets.getJSONArray("sequences");
                    for (int i = 0; i < sequences.length(); i++) {
                        final Sequence sequence = new Sequence();
                        sequence.name = sequences.getJSONObject(i).getString("name");
                        sequence.preset = sequences.getJSONObject(i).getInt("preset");
                        JSONArray sequenceColors = sequences.getJSONObject(i).getJSONArray("colors");
                        for (int j = 0; j < sequenceColors.length(); j++) sequence.colors.add(Color.parseColor(sequenceColors.getString(j)));
                        // Sequences match by preset number only, not by name or colours.
                        choices.add(new Choice(sequence.name, sceneMode == 2 && scene instanceof Sequence && ((Sequence) scene).preset == sequence.preset) {
                            @Override
                            void choose() {
                                ((OnSequenceClickListener) getParentFragment()).onSequenceClick(sequence);
                            }
                        });
                    }
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Choice.toString gives each row's text; the single-choice layout shows the checks set
        // next.
        mList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, choices));
        for (int i = 0; i < choices.size(); i++) mList.setItemChecked(i, choices.get(i).current);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The parent receives the choice before the dialog closes.
                choices.get(position).choose();
                dismiss();
            }
        });
    }

    /**
     * One line of a page; current when it is the schedule's scene.
     */
    private abstract static class Choice {
        /**
         * Shown as the row text through toString.
         */
        final String label;
        final boolean current;

        Choice(String label, boolean current) {
            this.label = label;
            this.current = current;
        }

        /**
         * Sends the captured value to the parent fragment, which must implement the matching
         * interface or the cast fails.
         */
        abstract void choose();

        @Override
        public String toString() {
            return label;
        }
    }
}
