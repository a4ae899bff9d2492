/*
 * Holds a crouton's text and display settings, plus an optional filter that decides which screens
 * accept it and an optional click handler. Callers build one with a message, then configure it
 * through setters, and the display code reads the values back.
 */
package com.gallavio.client.ui;

public class CroutonContent {

    public static final CroutonContent INSTANCE = new CroutonContent();

	/**
	 * Counts instances built with the public constructor.
	 */
	private static Long idCounter = 0l;

	/**
	 * A value of -1 leaves gravity unset, and alpha starts fully opaque at 255.
	 */
	private int gravity = -1;
	private int alpha = 255;
	private int duration = -1; // -1 by defaut
	private String text;

	private CroutonFilter filter;
	private CroutonClickHandler clickHandler;

	private CroutonContent() {
    }

	public interface CroutonClickHandler {
		/**
         * @return true, if the event has been consumed
         */
        public abstract boolean onClick(ScreenContext context);
    }

	public void setDuration(int duration) {
	    this.duration = duration;
    }

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getDuration() {
		return duration;
	}

	public String getText() {
		return text;
	}

	public int getAlpha() {
		return alpha;
	}

	public String toString(){
		return "Crouton = " + getText();
	}

	public void setFilter(CroutonFilter filter) {
	    this.filter = filter;
        }

	/**
	 * Returns false when no filter is set, so such a crouton is accepted by no screen.
	 */
	public boolean accepts(ScreenContext context) {
	    if(filter != null)
	        return filter.accept(context);
	    return false;
    }

	public int getGravity() {
	    return gravity;
    }

	public void setClickHandler(CroutonClickHandler clickHandler) {
	    this.clickHandler = clickHandler;
    }

	/**
	 * Does nothing when no handler is set, and the handler's consumed flag is not used.
	 */
	public void dispatchClick(ScreenContext context) {
	    if(clickHandler!=null)
	        clickHandler.onClick(context);
    }

	public interface CroutonFilter {
		/**
         * @return true if the crouton is allow on this screen
         */
        public abstract boolean accept(ScreenContext context);
    }

	public CroutonContent(String message, CroutonCategory category) {
		text = message;

		synchronized (idCounter) {
			idCounter++;
		}
	}
	public enum CroutonCategory {
		CONNECTIVITY_WARNING,
		ERROR_NOTIFICATION,
		HINT,
		CHROMECAST_CASTING
	}


}
