/*
 * Template for a modal prompt: subclasses supply the title, an optional message and the choices,
 * and receive the outcome. `showPrompt` builds the prompt. When presentation finishes, it reports
 * the chosen value or a cancellation, then calls `onPromptDismissed`.
 */
package app.curation;

import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

public abstract class PromptPresenter {

    abstract protected String getTitle();
    protected String getMessage() {
        return null;
    }
    abstract protected List<Prompt.Choice> getChoices();
    abstract protected void onChoiceSelected(int choice, boolean wasCancelled);
    abstract protected void onPromptDismissed();

    private Prompt buildPrompt() {
        Prompt prompt = new Prompt();
        prompt.setTitle(this.getTitle());
        prompt.setSubtitle(this.getMessage());
        for (Prompt.Choice choice : this.getChoices()) {
            prompt.addChoice(choice);
        }
        return prompt;
    }

    protected void showPrompt() {
        final Prompt prompt = this.buildPrompt();

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int requestCode) {
                Prompt.Choice choice = prompt.getSelectedChoice();
                // No selected choice counts as a cancel and is reported as -1 with `wasCancelled`
                // true.
                if (choice == null) {
                    onChoiceSelected(-1, true);
                } else {
                    // Choice values must be Integers, or the cast throws `ClassCastException`.
                    onChoiceSelected((Integer) choice.getValue(), false);
                }
                // Runs after `onChoiceSelected` in both the chosen and the cancelled case.
                onPromptDismissed();
            }
        });
    }
}
