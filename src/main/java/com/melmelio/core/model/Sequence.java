/*
 * Serializable so a Sequence can serve as a schedule's scene and go through
 * DeviceController.encode along with it.
 */
package com.melmelio.core.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A light sequence: the colours (ARGB) it runs through. Preset 12 has at least 7 colours, the
 * others at least 4.
 */
public class Sequence implements Serializable {

    public String name;
    public int preset;
    public ArrayList<Integer> colors = new ArrayList<>();
}
