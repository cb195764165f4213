// Stand-in for the host platform (kd.bos): listener told when a list creates its columns.
package kd.bos.list.events;

import java.util.EventListener;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener extends EventListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
