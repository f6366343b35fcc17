/*
 * Holds two strings and an integer rank, all fixed at construction; only the two strings have
 * getters.
 */
package app.smack;

class KeyValueHolder {
    private String first;
    private String second;
    private int rank;

    KeyValueHolder(String f, String s, int r) {
        first = f;
        second = s;
        rank = r;
    }

    String getSecond() {
        return second;
    }

    String getFirst() {
        return first;
    }

}
