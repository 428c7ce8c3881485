package elvolio.jaf.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The shared log of the framework and its jobs.
 */
public interface ILogger
{
	Log log = LogFactory.getLog(ILogger.class);
}
