package com.tellaro.buddhas.tools;

/**
 * Settings of ASDownService, shared by the whole process.
 */
public class ASDownConfig {

    private static final ASDownConfig config = new ASDownConfig();

    /**
     * How many downloads run at once; the others wait in order.
     */
    private int max_download_tasks = 2;

    private ASDownConfig() {
    }

    public static ASDownConfig getConfig() {
        return config;
    }

    public int getMax_download_tasks() {
        return max_download_tasks;
    }

    public void setMax_download_tasks(int max_download_tasks) {
        this.max_download_tasks = max_download_tasks;
    }
}
