package dorvefen.util;

/**
 * Callback receiving output lines, with separate methods for normal and error output.
 */
public interface ProcessOutputListener {

    public void outputAdded(String line);
    public void errorOutputAdded(String line);
    
}
