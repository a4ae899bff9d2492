/*
 * Process-wide static slots hold one story custom action and one editor custom action. Each setter
 * overwrites the previous value, and each getter returns null until its setter has been called.
 */
package app.curation;

import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.StoryCustomAction;

public class CustomActionHolder {

	private static StoryCustomAction storyAction;
	private static EditorCustomAction editorAction;

	public static void setStoryAction(StoryCustomAction action) {
		storyAction = action;
	}

	public static StoryCustomAction getStoryAction() {
		return storyAction;
	}

	public static void setEditorAction(EditorCustomAction action) {
		editorAction = action;
	}

	public static EditorCustomAction getEditorAction() {
		return editorAction;
	}

}
