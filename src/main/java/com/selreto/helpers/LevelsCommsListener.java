package com.selreto.helpers;

/**
 * Callbacks around checking whether a recipient can be reached: first through the phonebook, then
 * through membership of a shared group.
 */
public interface LevelsCommsListener {
    void onStartLevelsComms();
    void onFinishLevelsComms(boolean isNumberInPb, boolean isNumberInGroupList, boolean success);
}
