/*
 * Creates every route group in its constructor from one shared auth object, so all groups send
 * requests with the same auth. Only the two groups returned by getUsers and getAsync can be
 * reached from outside; the rest are kept in private fields with no accessors.
 */
package dropbox.client;

import dropbox.client.d_2;

public abstract class DbxClientBase {
    /**
     * Protected so subclasses can reach the same auth object the groups were built with.
     */
    protected final d_2 auth;
    private final s5.b_2 async;
    private final f5.a_2 files;
    private final g5.c_2 sharing;
    private final i5.a_2 users;
    private final k5.a_2 teamLog;
    private final l5.a_2 paper;
    private final m5.a_2 teams;
    private final n5.d_2 openUsers;
    private final o5.a_2 team;
    private final p5.a_2 properties;
    private final q5.a_2 fileRequests;

    protected DbxClientBase(d_2 auth) {
        this.auth = auth;
        this.files = new f5.a_2(auth);
        this.sharing = new g5.c_2(auth);
        this.users = new i5.a_2(auth);
        this.teamLog = new k5.a_2(auth);
        this.paper = new l5.a_2(auth);
        this.teams = new m5.a_2(auth);
        this.openUsers = new n5.d_2(auth);
        this.team = new o5.a_2(auth);
        this.properties = new p5.a_2(auth);
        this.fileRequests = new q5.a_2(auth);
        this.async = new s5.b_2(auth);
    }

    public n5.d_2 getUsers() {
        return this.openUsers;
    }

    public s5.b_2 getAsync() {
        return this.async;
    }
}
