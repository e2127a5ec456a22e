package com.wn.retail.jpos;

import java.lang.reflect.Field;

import jpos.MSRConst;

/**
 * Stand-in for the outside framework's constant-to-name mapping: gives the MSRConst name of a
 * value, or the number where no constant of that group has it.
 */
public final class JposConstString
{
	private JposConstString()
	{
	}

	public static final class MSR
	{
		private MSR()
		{
		}

		public static String dataEncryption( final int value ) { return name( "MSR_DE_", value ); }
		public static String deviceAuthentification( final int value ) { return name( "MSR_DA_", value ); }
		public static String deviceAuthenticationProtocol( final int value ) { return name( "MSR_AP_", value ); }
		public static String errorReportingType( final int value ) { return name( "MSR_ERT_", value ); }
		public static String capWritableTracks( final int value ) { return name( "MSR_TR_", value ); }

		private static String name( final String prefix, final int value )
		{
			for( final Field field : MSRConst.class.getFields() )
			{
				try
				{
					if( field.getName().startsWith( prefix ) && field.getInt( null ) == value ) return field.getName();
				}
				catch( final IllegalAccessException e )
				{
					// public constants are always readable
				}
			}
			return String.valueOf( value );
		}
	}
}
