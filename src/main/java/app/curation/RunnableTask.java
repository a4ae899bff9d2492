package app.curation;

/**
 * Abstract Runnable that adds nothing; subclasses supply run().
 */
public abstract class RunnableTask implements Runnable {
}
