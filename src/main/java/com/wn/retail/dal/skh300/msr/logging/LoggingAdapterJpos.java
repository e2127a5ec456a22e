package com.wn.retail.dal.skh300.msr.logging;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.dal.logging.ALoggingAdapter;

/**
 * Maps the numeric source types 1, 2 and 5 onto error, warn and debug of one logger named for this
 * device; every other type is neither enabled nor logged.
 */
public class LoggingAdapterJpos  extends ALoggingAdapter
{
    private WNLogger logger_dal;

    public LoggingAdapterJpos()
    {
        logger_dal = WNLibLoggerFactory.getLogger(
                "MSR", "DAL-WNMSR_213U" );
    }
	/***
	 *  Returns true if the passed parameter logSourceType activates logging,
	 *  otherwise it returns false.
	 * 
	 * @param logSourceType specifies the logging level
	 * @return true or false 
	 *  
	 */
	public boolean isLogEnabledForSource( int logSourceType )
	{
        // Types other than 1, 2 and 5 report false, so callers that check this first skip those
        // messages entirely.
        switch ( logSourceType )
        {
            case 1 : // error
            {
                return logger_dal.isErrorEnabled();
            }
             
            case 2 : // warning
            {
                return logger_dal.isWarnEnabled();
            }
            
            case 5 : // debug
            {
                return logger_dal.isDebugEnabled();
            }            
        }
        
        return false;
	}

	/***
	 * Logs the passed message.
	 * 
	 * @param	logSourceType which kind of log
	 * @param	message	String to be logged.
	 */
	public void log(int logSourceType, String message)
	{
		// A plain message is logged with a null exception, under the same type filter.
		log(logSourceType, message, null);
	}
	
	/***
	 * Logs the passed message.
	 * 
	 * @param	logSourceType which kind of log
	 * @param	message	StringBuffer to be logged.
	 */
	public void log(int logSourceType, StringBuffer message)
	{
		// message must not be null, since calling toString on it throws NullPointerException.
		log(logSourceType, message.toString());
	}

	/***
	 * Logs the passed message and exception.
	 * 
	 * @param	logSourceType which kind of log
	 * @param	message	String to be logged.
	 * @param	ex	Exception to be logged.
	 */
	public void log( int logSourceType, String message, Exception ex )
	{
        // take only needed logs
        switch ( logSourceType )
        {
            // Any type other than 1, 2 or 5 falls through the switch and the message is dropped
            // without notice.
            case 1 : // error
            {
                logger_dal.error(message, ex );
                return;
            }
             
            case 2 : // warning
            {
                logger_dal.warn(message, ex );
                return;
            }
            
            case 5 : // debug
            {
                logger_dal.debug(message, ex );
                return;
            }            
        }        
	}	
		
	/***
	 * Logs the passed message and exception.
	 * 
	 * @param	logSourceType which kind of log
	 * @param	message	StringBuffer to be logged.
	 * @param	ex	Exception to be logged.
	 */	
	public void log(int logSourceType, StringBuffer message, Exception ex)
	{
		log(logSourceType, message.toString(), ex);
	}	
}
