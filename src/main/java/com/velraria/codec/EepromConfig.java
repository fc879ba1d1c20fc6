package com.velraria.codec;

/**
 * These are the common EEPROM fields. The chip-specific classes add their own fields to them.
 */
public class EepromConfig {
    
    public short version = 0;
    
    /*
        Manufacturer of the device.
    */
    public String manufacturer = "FTDI";
    
    /*
        Product description.
    */
    public String product = "USB <-> Serial Converter";
    
    /*
        Serial number of the device.
    */
    public String serialNumber = "FT123456";
    
    /*
        Vendor ID of the device.
    */
    public short vendorId = 0x0403;
    
    /*
        Product ID of the device.
    */
    public short productId = 0x6001;
    
    /*
        If true, the serial number string is written.
    */
    public boolean serialNumberEnabled = true;
    
    /*
        Maximum current consumption of the final product.
    */
    public short maxPower = 90;
    
    public boolean selfPowered = false;
    
    public boolean remoteWakeup = false;
    
    public boolean pullDownEnable = false;

}
