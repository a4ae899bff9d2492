/*
 * Looks in the media library, off the UI thread, for a story with the chosen title and the source
 * story's release date. Then, on the UI thread, it either asks whether to replace that story or
 * copies the story at once with the controller as callback. The story and controller come from the
 * TitlePromptHandler passed in, which this task keeps for the replace handler to use.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;

import bd.com.robi.mydrive.R;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.util.IMPUtil;

import java.util.List;

class ExistingStoryLookupTask extends AsyncTask<Void, Void, MediaEntity2>
{
    final TitlePromptHandler titlePrompt;
    final String title;

    ExistingStoryLookupTask(TitlePromptHandler titlePrompt, String title)
    {
        this.titlePrompt = titlePrompt;
        this.title = title;
    }

    @Override
    protected MediaEntity2 doInBackground(Void... v)
    {
        MediaEntity2 existingStory = null;

        // When IMPUtil.areExternalItems reports true, no query runs and the result stays null, so
        // the copy is made without a replace prompt.
        if(!IMPUtil.areExternalItems(titlePrompt.story.getItems()))
        {
            MediaQuery query = MediaQuery.forTitleAndReleaseDate(title, titlePrompt.story.getReleaseDate());
            List<MediaEntity2> stories = MediaLibrary.getInstance().executeBlockingQuery(query);

            if(!stories.isEmpty())
            {
                // When several stories match, only the first one decides that the prompt is shown.
                existingStory = stories.get(0);
            }
        }

        return existingStory;
    }

    @Override
    protected void onPostExecute(MediaEntity2 existingStory)
    {
        if(existingStory != null)
        {
            // A match opens the replace dialog, and its handler makes the copy only if the user
            // confirms.
            AlertDialogController.showListAlertFromResources(R.string.rt_realtimes_story_title,
                                                             R.string.replace_existing_story, R.string.replace, R.string.cancel, null, new ReplaceStoryChoiceHandler(this));
        }
        else
        {
            MediaActionHandler actionsManager = MediaActionHandler.getInstance();

            actionsManager.createCopy(titlePrompt.story, title, titlePrompt.controller);
        }
    }
}
