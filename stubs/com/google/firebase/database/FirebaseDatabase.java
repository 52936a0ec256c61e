// Stand-in of Firebase Realtime Database : FirebaseDatabase, a local JSON file store (firebase-database.json).
package com.google.firebase.database;

public final class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
