package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;

/**
 * Stand-in for the outside framework's service configuration: the properties of one logical
 * name's entry in the JavaPOS entry registry.
 */
public class OSServiceConfiguration {
    private static JposEntryRegistry entryRegistry;

    private final JposEntry entry;

    public static void setEntryRegistry( JposEntryRegistry registry ) {
        entryRegistry = registry;
    }

    public OSServiceConfiguration( String logicalName ) throws JposException {
        entry = entryRegistry == null ? null : entryRegistry.getJposEntry( logicalName );
        if( entry == null ) {
            throw new JposException( JposConst.JPOS_E_NOEXIST, "No configuration entry for logical name '" + logicalName + "'" );
        }
    }

    /**
     * Returns the property's value, or the default when the entry has no such property.
     */
    public String getOptionalValue( String name, String defaultValue ) {
        Object value = entry.getPropertyValue( name );
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Returns the property's value, or the default when it is absent or no number.
     */
    public int getOptionalValue( String name, int defaultValue ) {
        try {
            return Integer.parseInt( getOptionalValue( name, "" ).trim() );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }

    /**
     * Returns the property's value, or the default when it is absent or neither "true" nor "false".
     */
    public boolean getOptionalValue( String name, boolean defaultValue ) {
        String value = getOptionalValue( name, "" ).trim();
        if( value.equalsIgnoreCase( "true" ) ) {
            return true;
        }
        return value.equalsIgnoreCase( "false" ) ? false : defaultValue;
    }

    @Override
    public String toString() {
        return "OSServiceConfiguration[" + entry.getLogicalName() + "]";
    }
}
