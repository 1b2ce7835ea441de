// Stand-in for the backend's user store (the real backend can't be had here): the users, their AES keys
// and balances, in memory, shared by the REST stand-in (RestServer) and the IM stand-in (ImServer).
package sj.im.iron.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Users {

    public static final class User {
        public final long id;
        public final String phone;
        public volatile String name = "";
        public volatile int sex;
        public volatile String avatar = "";
        /** the AES key the client sent at login, as the Base64 text it sent */
        public volatile String aesKey;
        public volatile String pushCode = "";
        /** balance in fen */
        public long balance;

        User(long id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(10001);
    private static final Map<Long, User> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, User> BY_PHONE = new ConcurrentHashMap<>();

    private Users() {
    }

    public static User byId(long id) {
        return BY_ID.get(id);
    }

    public static User byPhone(String phone) {
        return BY_PHONE.get(phone);
    }

    /** The user with that phone, made on first login. */
    public static synchronized User getOrCreate(String phone) {
        User user = BY_PHONE.get(phone);
        if (user == null) {
            user = new User(NEXT_ID.getAndIncrement(), phone);
            BY_ID.put(user.id, user);
            BY_PHONE.put(phone, user);
        }
        return user;
    }

    /** Takes fen from the balance; false (and nothing taken) when it is short. */
    public static boolean charge(long userId, long fen) {
        User user = BY_ID.get(userId);
        if (user == null) {
            return false;
        }
        synchronized (user) {
            if (user.balance < fen) {
                return false;
            }
            user.balance -= fen;
            return true;
        }
    }

    public static void credit(long userId, long fen) {
        User user = BY_ID.get(userId);
        if (user != null) {
            synchronized (user) {
                user.balance += fen;
            }
        }
    }
}
