package com.calledor.kscpt.adapter;

/**
 * Element type of the custom-image module's page list (AtvCustomImageMain.getModuleItem); no member
 * is read yet.
 */
public class CustomImageItem {
}
