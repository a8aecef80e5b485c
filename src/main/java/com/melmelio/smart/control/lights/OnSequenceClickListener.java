/*
 * SceneDialogFragment's parent must implement it; sequence choices call it.
 */
package com.melmelio.smart.control.lights;

import com.melmelio.core.model.Sequence;

public interface OnSequenceClickListener {

    void onSequenceClick(Sequence sequence);
}
