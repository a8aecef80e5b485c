/*
 * SceneDialogFragment's parent must implement it; favourite choices call it.
 */
package com.melmelio.smart.control.lights;

public interface OnFavoriteClickListener {

    void onFavoriteClick(Favorite favorite);
}
