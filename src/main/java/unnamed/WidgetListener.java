package unnamed;

// Event listener for Widget actions
public interface WidgetListener {

    /**
     * Widget.dispatchKey calls these for keys 16, 25 and 64 respectively.
     */
    void onAlt(final Widget widget);

    void onConfirm(final Widget widget);

    void onBack(final Widget widget);

}
