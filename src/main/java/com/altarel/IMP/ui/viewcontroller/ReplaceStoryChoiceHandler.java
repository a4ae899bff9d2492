/*
 * Handles the answer to the replace-existing-story dialog: on button 1 it copies the prompt's
 * story under the chosen title, sending the save result through ActionCompletionForwarder to the
 * controller; any other button drops the save with no callback.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.viewcontroller.ViewController.PresentationCompletionHandler;

class ReplaceStoryChoiceHandler implements PresentationCompletionHandler
{
    final ExistingStoryLookupTask lookupTask;

    ReplaceStoryChoiceHandler(ExistingStoryLookupTask lookupTask)
    {
        this.lookupTask = lookupTask;
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController presenter, int buttonID)
    {
        if(buttonID == 1)
        {
            MediaActionHandler actionsManager = MediaActionHandler.getInstance();

            actionsManager.createCopy(lookupTask.titlePrompt.story, lookupTask.title, new ActionCompletionForwarder(this));
        }
    }
}
