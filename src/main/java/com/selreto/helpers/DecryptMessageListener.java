/*
 * Callbacks for before and after a batch of chat messages is decrypted.
 */
package com.selreto.helpers;

import java.util.ArrayList;

public interface DecryptMessageListener {
    void onStartDecryptMessage();
    void onFinishDecryptMessage(ArrayList<String> result, int itemCount);
}
