/*
 * Plain holder of one kept light, built either from a database row or from a setup answer. A
 * helper turns the stored comma-separated property text back into a list.
 */
package com.melmelio.core.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A light kept by the app: its uuid and name, where its control port answers (host:port), and
 * what it can do.
 */
public class Device {

    public String uuid;
    public String name;
    /**
     * host:port, the form DeviceController splits on ":".
     */
    public String address;
    public ArrayList<String> properties;
    /**
     * -1 when the light has none. Schedule.setDefaultScene uses any other value as the white
     * temperature of the default scene.
     */
    public int fixedWhiteTemperature;

    public Device(String uuid, String name, String address, ArrayList<String> properties, int fixedWhiteTemperature) {
        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.properties = properties;
        this.fixedWhiteTemperature = fixedWhiteTemperature;
    }

    /**
     * The properties of a comma-separated list ("color,white_brightness").
     */
    public static ArrayList<String> parseProperties(String properties) {
        // An empty string gives an empty list, not the [""] that split would return. The result is
        // a new modifiable list, unlike the fixed-size view Arrays.asList returns.
        return properties.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(properties.split(",")));
    }

    public ArrayList<String> getProperties() {
        return properties;
    }

    /**
     * The white temperature the light is fixed to, or -1 when it has none.
     */
    public int getFixedWhiteTemperature() {
        return fixedWhiteTemperature;
    }

    /**
     * What the light announced of itself in Wi-Fi setup.
     */
    public DeviceDescriptor getDeviceDescriptor() {
        // Wraps the same list rather than a copy, so a change made through either object is seen
        // by both.
        return new DeviceDescriptor(properties);
    }

    public static class DeviceDescriptor {

        private final ArrayList<String> mProperties;

        public DeviceDescriptor(ArrayList<String> properties) {
            mProperties = properties;
        }

        public ArrayList<String> getProperties() {
            return mProperties;
        }
    }
}
