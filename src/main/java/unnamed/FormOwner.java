package unnamed;

/**
 * A link in the chain of open forms: the canvas holds the first form, each form holds the one
 * opened on top of it (its next) and knows its owner.
 */
public interface FormOwner {

    void setNext(FormNode next);

    FormOwner getOwner();
}
