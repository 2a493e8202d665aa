/*
 * Receives a card read's progress percentages and its final JSON result.
 */
package com.quaralia;

import org.json.JSONObject;

public interface OnTaskCompleted {

        public void onTaskCompleted(JSONObject obj);
        public void onTaskCScanning(int progress);
}
