package unnamed;

// Callback that receives a FormNode.
public interface FormListener {
    /**
     * Called with the form that has been produced.
     */
    void onForm(FormNode form);
}
