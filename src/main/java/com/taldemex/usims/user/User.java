/*
 * Holds the logged-in user's id, phone, tokens, email and first name in one process-wide instance,
 * created on the first getInstance call and dropped by clearInstance so the next call starts
 * empty.
 */
package com.taldemex.usims.user;

public class User {

    private static User instance;

    private String id;
    private String phone;
    private String token;
    private String refreshtoken;
    private String email;
    private String firstName;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public static void clearInstance() {
        // Objects already handed out keep their values; only later getInstance calls get a new,
        // empty user.
        instance = null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    // The mobile number is the phone the user logged in with.
    public String getMobile() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
