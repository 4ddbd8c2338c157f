package unnamed;

/** A value in a form script: what a call returns and what it takes. */
public abstract class Result {
}
