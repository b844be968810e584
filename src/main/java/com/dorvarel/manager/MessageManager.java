/*
 * Tracks which message ids the user has read, stored as a string list in preferences under a key
 * that ends with the profile's phone. The first getManager call builds the single instance, loads
 * the stored ids and drops those no longer among the profile's messages. Later calls return that
 * same instance and ignore their argument. read records an id, while hasRead and getUnreadCount
 * query the list.
 */
package com.dorvarel.manager;

import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.dorvarel.data.Message;
import com.dorvarel.data.Profile;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
    private static final String KEY_MESSAGE = "key.message";

    private Profile profile;
    private List<String> ids;

    private static MessageManager manager;

    public static MessageManager getManager(Profile profile) {
        if (null == manager)
            manager = new MessageManager(profile);
        return manager;
    }

    private MessageManager(Profile profile) {
        this.profile = profile;

        load();

        removeOldIds(profile.getMessages());
    }

    private void load() {
        String phone = profile.getPhone();
        // The key is "key.message." plus the phone; when nothing is stored the result is null,
        // which is replaced by an empty list.
        ids = PrefUtility.getList(String.class, KEY_MESSAGE + "." + phone);
        if (null == ids) {
            ids = new ArrayList<>();
        }
    }

    private void save() {
        String phone = profile.getPhone();
        PrefUtility.putList(KEY_MESSAGE +"."+phone, ids);
    }

    private void removeOldIds(List<Message> messages) {
        List<String> temp = new ArrayList<>();
        for (Message message : messages) {
            temp.add(message.getId());
        }
        // Drops stored ids whose message is gone, so the saved list never outgrows the profile's
        // current messages.
        ids.retainAll(temp);
        save();
    }

    public void read(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ids.add(id);
        save();
    }

    public boolean hasRead(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return null != ids && ids.contains(id);
    }

    public int getUnreadCount(List<Message> messages) {
        if (null == messages || messages.isEmpty())
            return 0;
        int unread = 0;
        for (Message message : messages) {
            // A message with an empty id counts as unread, because hasRead returns false for it.
            if (!hasRead(message.getId())) {
                unread++;
            }
        }
        return unread;
    }
}
