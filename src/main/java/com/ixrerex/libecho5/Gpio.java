package com.ixrerex.libecho5;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The kernel's sysfs GPIO folder, /sys/class/gpio unless the system property libecho5.gpio names
 * another.
 */
class Gpio
{
    // Switches /dev/ttyMT3 between RS232 (0) and RS485 (1).
    static final int RS232_RS485_GPIO = 55;

    private File folder = new File(System.getProperty("libecho5.gpio", "/sys/class/gpio"));

    /**
     * 0 when gpioN exists, -1 when not.
     */
    public int check_if_exported(int gpio)
    {
        return new File(folder, "gpio" + gpio).exists() ? 0 : -1;
    }

    public void export_gpio(int gpio)
    {
        write("export", "" + gpio);
    }

    /**
     * Direction 1 is out, 0 is in. Returns 1 on success, 0 on failure.
     */
    public int set_gpio_direction(int direction, int gpio)
    {
        return write("gpio" + gpio + "/direction", direction == 1 ? "out" : "in") ? 1 : 0;
    }

    public boolean set_gpio_value(int value, int gpio)
    {
        return write("gpio" + gpio + "/value", "" + value);
    }

    public void RS232_RS485_Switch(int mode)
    {
        if (check_if_exported(RS232_RS485_GPIO) != 0)
        {
            export_gpio(RS232_RS485_GPIO);
        }
        set_gpio_direction(1, RS232_RS485_GPIO);
        set_gpio_value(mode, RS232_RS485_GPIO);
    }

    private boolean write(String name, String text)
    {
        try (FileWriter writer = new FileWriter(new File(folder, name)))
        {
            writer.write(text);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
