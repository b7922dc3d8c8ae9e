package org.mitatix.codec.ns1;

/**
 * Where and why reading an NS1 file stopped early.
 */
public class Ns1ErrorState {
    private boolean error = false;
    private String reason = null;
    /**
     * Stays -1 until setError is called.
     */
    private long offset = -1;

    public Ns1ErrorState() {
    }

    /**
     * The reader calls this at most once per read, since it stops after the first broken record.
     */
    void setError(String reason, long offset) {
        this.error = true;
        this.reason = reason;
        this.offset = offset;
    }

    public boolean getError() {
        return error;
    }

    public String getReason() {
        return reason;
    }

    /**
     * @return the byte offset where reading failed, -1 without an error
     */
    public long getOffset() {
        return offset;
    }
}
