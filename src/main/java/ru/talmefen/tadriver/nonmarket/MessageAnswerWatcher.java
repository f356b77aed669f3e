/*
 * Watches an answer text field in ServiceDialogActivity. Every edit marks the answer as changed,
 * and an edit made while the service is available reports message msgId as read, until one report
 * succeeds.
 */
package ru.talmefen.tadriver.nonmarket;

import android.text.Editable;
import android.text.TextWatcher;

class MessageAnswerWatcher implements TextWatcher {

    final ServiceDialogActivity owner;
    final long msgId;

    MessageAnswerWatcher(final ServiceDialogActivity araOwner, final long messageId) {
        owner = araOwner;
        msgId = messageId;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.isMessageAnswerChanged = true;
        if(owner.talmefenService!=null && !owner.msgReadSend){
            // msgReadSend stays false when sendMessageRead returns false, so the next keystroke
            // tries again.
            owner.msgReadSend = owner.talmefenService.sendMessageRead(msgId);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return; //not used
    }

    @Override
    public void afterTextChanged(Editable s) {
        return; //not used
    }
}
