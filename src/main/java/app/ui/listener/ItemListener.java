package app.ui.listener;

public interface ItemListener {
    boolean isItemSelectable(int id);
    void onItemInserted(int id);
    void onItemRemoved(int id);
}
