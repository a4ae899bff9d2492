/*
 * Receives the Save As title dialog's result for one story; on button 1 it reads the typed title
 * and starts an ExistingStoryLookupTask, which keeps this handler to reach the story and
 * controller later. Other buttons end the flow with no delegate call.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.viewcontroller.ViewController.PresentationCompletionHandler;

class TitlePromptHandler implements PresentationCompletionHandler
{
    final MediaActionViewController controller;
    final SaveAsStoryDialog dialog;
    final RealTimesGroup story;

    TitlePromptHandler(MediaActionViewController controller, SaveAsStoryDialog dialog, RealTimesGroup story)
    {
        this.controller = controller;
        this.dialog = dialog;
        this.story = story;
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController presenter, int buttonID)
    {
        if(buttonID == 1)
        {
            String title = dialog.getTitleText();

            new ExistingStoryLookupTask(this, title).execute();
        }
    }
}
