package valrorel.eft.ocius_sentinel;

/**
 * Unchecked exception signalling a failed Sentinel authorisation.
 */
public class OciusSentinelAuthFailedException extends RuntimeException {

	

}
