/*
 * Passes a story-copy result from MediaActionHandler to the MediaActionViewController that started
 * save-as, reaching it through the replace handler, lookup task and title prompt it was created
 * from.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.MediaActionHandler;

class ActionCompletionForwarder implements MediaActionHandler.SaveCallback
{
    final ReplaceStoryChoiceHandler replaceChoice;

    ActionCompletionForwarder(ReplaceStoryChoiceHandler replaceChoice)
    {
        this.replaceChoice = replaceChoice;
    }

    @Override
    public void onSaved(RealTimesGroup story, RealTimesGroup copy, Exception ex)
    {
        replaceChoice.lookupTask.titlePrompt.controller.onSaved(story, copy, ex);
    }
}
