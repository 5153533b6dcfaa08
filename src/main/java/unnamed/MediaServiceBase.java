package unnamed;

/**
 * Base class of MediaServiceBridge.
 */
public abstract class MediaServiceBase
{
}
