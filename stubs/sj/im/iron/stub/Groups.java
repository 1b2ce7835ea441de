// Stand-in for the IM server's group store (the real backend can't be had here): the groups, their owners,
// managers and members (with group nicknames and roles), in memory, shared by the IM stand-in (ImServer)
// and the REST stand-in (RestServer, /v1/group/all).
package sj.im.iron.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Groups {

    /** member roles */
    public static final int ROLE_MEMBER = 0;
    public static final int ROLE_MANAGER = 1;
    public static final int ROLE_OWNER = 2;

    public static final class Member {
        public final long userId;
        public volatile String nickname = "";
        public volatile int role;
        public final long joinTime;
        /** the newest message id of the group this member has been given by a bulk fetch (IM stand-in) */
        public volatile long readMsgId;

        Member(long userId, int role) {
            this.userId = userId;
            this.role = role;
            this.joinTime = System.currentTimeMillis();
        }
    }

    public static final class Group {
        public final long id;
        public final String code;
        public volatile String name = "";
        public volatile String icon = "";
        public volatile String intro = "";
        public volatile String notice = "";
        /** the join fee in fen */
        public volatile long fee;
        public volatile long ownerId;
        /** whether members may hand out invitation cards */
        public volatile boolean invitationCard;
        /** by user id, in join order; guard with the group */
        public final Map<Long, Member> members = new LinkedHashMap<>();

        Group(long id, String code, long ownerId) {
            this.id = id;
            this.code = code;
            this.ownerId = ownerId;
        }

        public synchronized Member member(long userId) {
            return members.get(userId);
        }

        public synchronized boolean isMember(long userId) {
            return members.containsKey(userId);
        }

        public synchronized List<Member> memberList() {
            return new ArrayList<>(members.values());
        }

        public synchronized List<Long> memberIds() {
            return new ArrayList<>(members.keySet());
        }

        public synchronized int memberCount() {
            return members.size();
        }

        /** Adds the user (no-op when already in); returns the member. */
        public synchronized Member addMember(long userId, int role) {
            Member m = members.get(userId);
            if (m == null) {
                m = new Member(userId, role);
                members.put(userId, m);
            }
            return m;
        }

        public synchronized boolean removeMember(long userId) {
            return members.remove(userId) != null;
        }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(20001);
    private static final Map<Long, Group> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, Group> BY_CODE = new ConcurrentHashMap<>();

    private Groups() {
    }

    /** A new group owned by ownerId (its first member), with a fresh 6-digit group code. */
    public static synchronized Group create(long ownerId, String name) {
        long id = NEXT_ID.getAndIncrement();
        String code = String.valueOf(100000 + id % 900000);
        Group group = new Group(id, code, ownerId);
        group.name = name == null ? "" : name;
        group.addMember(ownerId, ROLE_OWNER);
        BY_ID.put(id, group);
        BY_CODE.put(code, group);
        return group;
    }

    public static Group byId(long id) {
        return BY_ID.get(id);
    }

    public static Group byCode(String code) {
        return code == null ? null : BY_CODE.get(code);
    }

    public static synchronized void dissolve(long id) {
        Group group = BY_ID.remove(id);
        if (group != null) {
            BY_CODE.remove(group.code);
        }
    }

    /** The groups the user is a member of, oldest first (for /v1/group/all). */
    public static List<Group> ofUser(long userId) {
        List<Group> list = new ArrayList<>();
        for (Group g : BY_ID.values()) {
            if (g.isMember(userId)) {
                list.add(g);
            }
        }
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }
}
