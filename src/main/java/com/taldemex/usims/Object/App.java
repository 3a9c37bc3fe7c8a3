package com.taldemex.usims.Object;

/**
 * Gson model of an entry of getAllApps; nothing reads its fields.
 */
public class App {
}
