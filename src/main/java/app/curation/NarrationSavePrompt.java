/*
 * Asks whether a recorded narration should be saved, offering Save only when allowed, and reports
 * the choice to a single ExitListener. Setting the listener shows the prompt, and dismissal clears
 * it, so a selection made after dismissal reaches no one.
 */
package app.curation;

import android.content.res.Resources;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.viewcontroller.Prompt;

import java.util.ArrayList;
import java.util.List;

public class NarrationSavePrompt extends PromptPresenter
{
	/**
	 * Listens to end narration recording prompt interaction.
	 */
	public interface ExitListener
	{
		/**
		 * Callback with the selected choice: 1 to save, 0 to close without saving, 2 on timeout.
		 */
		void handleExitNarrationRecordingPromptSelection(int promptAction);
	}

	private boolean allowSave;
	private ExitListener listener;

	public NarrationSavePrompt(boolean allowSave)
	{
		this.allowSave = allowSave;
	}

	public void setListener(ExitListener listener)
	{
		this.listener = listener;
		showPrompt();
	}

	@Override
	protected List<Prompt.Choice> getChoices()
	{
		// Choice values match the listener codes: 1 for save and 0 for close without saving.
		List<Prompt.Choice> choices = new ArrayList<Prompt.Choice>(3);
		String string;

		Resources res = AppSession.getInstance().getResources();

		if (allowSave)
		{
			string = res.getString(R.string.save);
			Prompt.Choice choice = new Prompt.Choice(string, false);
			choice.setValue(Integer.valueOf(1));
			choices.add(choice);
		}

		string = res.getString(R.string.close_without_saving);
		Prompt.Choice choice = new Prompt.Choice(string, false);
		choice.setValue(Integer.valueOf(0));
		choices.add(choice);

		return choices;
	}

	@Override
	protected String getTitle()
	{
		return AppSession.getInstance().getResources().getString(R.string.narration_not_saved_info);
	}

	@Override
	protected void onChoiceSelected(int action, boolean timeout)
	{
		// A timeout is reported as 2 whatever the action. The field is read once into a local so
		// the null check and the call use the same listener.
		ExitListener currentListener = listener;
		if (currentListener != null)
		{
			currentListener.handleExitNarrationRecordingPromptSelection(timeout ? 2 : action);
		}
	}

	@Override
	protected void onPromptDismissed()
	{
		listener = null;
	}
}
