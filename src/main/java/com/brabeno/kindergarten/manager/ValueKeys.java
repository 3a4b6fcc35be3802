/*
 * Keys naming values read through SpTool.obtainValue, such as SDK_INIT_PARAMS.
 */
package com.brabeno.kindergarten.manager;

public enum ValueKeys {
    SDK_INIT_PARAMS,
    DEVICE_SERIAL
}
