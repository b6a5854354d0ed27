/*
 * Error kinds a MediationResult can carry.
 */
package jp.obnotia.vamp;

public enum VAMPError {
    ADNETWORK_ERROR,
    NO_ADSTOCK
}
