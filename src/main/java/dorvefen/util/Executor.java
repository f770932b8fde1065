/*
 * Runs an external command as a child process, draining its standard output and error on two
 * StreamConsumer threads so the child cannot block on a full pipe. Each execute variant starts the
 * process and both consumers, optionally writes input, then waits for the exit code and collects
 * the buffered text. Error text that is not blank raises an exception unless the error stream is
 * marked unreliable. The process and consumers are kept in fields so destroyProcess can stop the
 * latest run, and an optional ProcessOutputListener hears each line as it arrives.
 */
package dorvefen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Executor
{
  protected String cmd;
  protected List<String> args;
  protected List<String> envps;
  /**
   * When true, any non-blank error text left after the child ends is thrown as an Exception; when
   * false it is only printed, or stored by execute3.
   */
  protected boolean isErrorStreamReliable = true;
  protected boolean showOutput = true;
  protected  String output;
  protected String error;
  protected  Process process;
  protected ProcessOutputListener outputListener;

  protected StreamConsumer outConsumer =null;
  protected StreamConsumer errConsumer =null;
  
  public Executor( String cmd )
  {
    this( cmd, false );
  }

  public Executor( String cmd, boolean showOutput )
  {
    this.cmd = cmd;
    envps = new LinkedList<String>();
    args = new LinkedList<String>();
    this.showOutput = showOutput;
  }

  public void showOutput( boolean value )
  {
    showOutput = value;
  }

  /**
   * Stored as "NAME=value"; a null name or value is dropped without notice.
   */
  public void addEnvParam( String envParamName, String value )
  {
    if ( ( envParamName != null ) && ( value !=null )) {
      envps.add( envParamName + "=" + value );
    }
  }

  public void setErrorStreamReliable( boolean value )
  {
    isErrorStreamReliable = value;
  }

  /**
   * Splits argList on spaces and passes each piece as its own argument, so no shell quoting
   * applies. Blocks until the child ends and both streams reach end of input, then returns the
   * exit code and sets output but not error.
   */
  public int execute( String argList ) throws Exception
  {
    String[] args = parseArgs( argList );
    String[] cmdArray = new String[1+ args.length];
    cmdArray[0] = cmd;
    for( int i = 0; i  < args.length; i++ ) {
      cmdArray[ i+ 1] = args[i];
    }

    // A non-empty array replaces the whole environment of the child; an empty array is passed
    // as null, so the child inherits the environment.
    String[] envpsArr = getEnvParams();
    process = Runtime.getRuntime().exec( cmdArray, envpsArr.length == 0 ? null : envpsArr );

    if ( showOutput ) {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", true, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", true, outputListener );
    }
    else {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", false, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", false, outputListener );
    }

    outConsumer.start();
    errConsumer.start();
    
    int rc =  process.waitFor();

    // getStreamData blocks until the error consumer has finished, so the text checked is complete.
    String errorMsg = errConsumer.getStreamData();
    if (( errorMsg.trim().length() > 0 ) && ( isErrorStreamReliable) ){
      throw new Exception( errorMsg );
    }
    // Reached when the error text is blank or the stream is unreliable; the text is printed, not
    // kept.
    System.out.println( errorMsg );

    if ( showOutput ) {
      String outMsg = outConsumer.getStreamData();
      System.out.println(  outMsg );
    }
    
    output = outConsumer.getStreamData();

    return rc;
  }
  
  /**
   * Hands one string to exec, which splits it on whitespace. In async mode the streams are drained
   * on their threads until destroyProcess or the child's end, and output and the return code are
   * never set.
   */
  public int execute2( String argList, boolean runAsAsync ) throws Exception
  {
    String cmdStr = cmd + " " + argList;
    process = Runtime.getRuntime().exec( cmdStr );

    if ( showOutput ) {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", true, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", true, outputListener );
    }
    else {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", false, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", false, outputListener );
    }

    outConsumer.start();
    errConsumer.start();
    // Returns before waitFor, leaving process and both consumers in fields for destroyProcess;
    // this 0 is not an exit code.
    if (  runAsAsync ) {
      return 0;
    }
    
    int rc =  process.waitFor();
    String errorMsg = errConsumer.getStreamData();

    if (( errorMsg.trim().length() > 0 ) && ( isErrorStreamReliable) ){
      throw new Exception( errorMsg );
    }
    System.out.println( errorMsg );

    if ( showOutput ) {
      String outMsg = outConsumer.getStreamData();
      System.out.println(  outMsg );
    }
    output = outConsumer.getStreamData();
    return rc;
  }

  /**
   * Like execute2's blocking path, but feeds userInputs to the child's standard input before
   * waiting, and keeps the error text for getError.
   */
  public int execute3( String argList, String[] userInputs ) throws Exception
  {
    String cmdStr = cmd + " " + argList;
    process = Runtime.getRuntime().exec( cmdStr );

    if ( showOutput  ) {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", true, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", true, outputListener );
    }
    else {
      outConsumer = new StreamConsumer( process.getInputStream(), "output", false, outputListener );
      errConsumer = new StreamConsumer( process.getErrorStream(), "error", false, outputListener );
    }

    outConsumer.start();
    errConsumer.start();

    // Each input is flushed at once so a child that waits for a prompt answer gets it; the writer
    // is closed afterwards, so the child sees end of input.
    PrintWriter out =  new PrintWriter( new OutputStreamWriter( process.getOutputStream() ));
    for ( int i = 0; i < userInputs.length; i++ ) {
      // print adds no line break, so each input must carry its own line terminator if the child
      // reads lines.
      out.print( userInputs[i] );
      out.flush();
    }
    out.close();

    int rc =  process.waitFor();
    String errorMsg = errConsumer.getStreamData();

    if (( errorMsg.trim().length() > 0 ) && ( isErrorStreamReliable) ){
      throw new Exception( errorMsg );
    }
    // execute3 is the only variant that sets error.
    this.error = errorMsg;

    if ( showOutput ) {
      String outMsg = outConsumer.getStreamData();
      System.out.println(  outMsg );
    }
    output = outConsumer.getStreamData();
    return rc;
  }


  /**
   * Closes and interrupts both consumers before destroying the child, so reader threads stop even
   * if the streams stay open.
   */
  public void destroyProcess()
  {
    if ( process != null ) {
      if ( outConsumer != null ) {
        outConsumer.forceClose();
        outConsumer.interrupt();
      }
      if ( errConsumer != null ) {
        errConsumer.forceClose();
        errConsumer.interrupt();
      }

      this.process.destroy();
    }
  }

  public String getOutput()
  {
    return output;
  }

  public String getError()
  {
    return error;
  }

  public static class StreamConsumer extends Thread 
  {
    /**
     * Filled by the consumer thread and read by the caller; StringBuffer's synchronized methods
     * let both threads touch it.
     */
    StringBuffer buf = new StringBuffer();
    String type;
    InputStream in;
    boolean showOutput;
    /**
     * volatile so a thread in getStreamData sees the flag once the consumer sets it.
     */
    volatile boolean finished = false;
    ProcessOutputListener  outputListener;
    public static final String OUTPUT = "output";
    public static final String ERROR = "error";

    public StreamConsumer( InputStream in, String type, boolean showOutput, ProcessOutputListener outputListener)
    {
      this.in = in;
      this.type = type;
      this.showOutput =  showOutput;
      this.outputListener = outputListener;
    }

    /**
     * Each line goes into buf with "\n", goes to the listener without it, and is printed with a
     * type prefix whatever showOutput holds. Any type other than "output" is reported through
     * errorOutputAdded.
     */
    public void run()
    {
      String line = null;
      BufferedReader bin  = new BufferedReader( new InputStreamReader( in ) );
      try {
        while(( line = bin.readLine()) != null ) {
          buf.append( line ).append( "\n" );
          if ( outputListener != null ) {
            if ( type.equals( OUTPUT )) {
              outputListener.outputAdded( line );
            }
            else {
              outputListener.errorOutputAdded( line );
            }
          }
          System.out.println( type + ">>:" + line );
        }
      }
      catch( IOException iox ) {
        iox.printStackTrace();
      }
      finally {
        // Set even after an IOException, so callers of getStreamData stop waiting once the thread
        // ends.
        finished = true;
        FileUtils.close( bin );
      }
    }

    String getStreamData()
    {
      // the thread object is notified when this consumer thread terminates
      synchronized( this ) {
        // Rechecks the flag after every wakeup, and an interrupt is ignored, so this returns only
        // when finished is true.
        while( !finished ) {
          try {
            this.wait( );
          }
          catch( InterruptedException x ) {
          }
        }
      }

      return buf.toString();
    }

    /**
     * Marks the consumer finished, so later getStreamData calls return at once with whatever was
     * already read.
     */
    void forceClose()
    {	
      if ( in != null ) {
        FileUtils.close( in );
        in = null;
        finished = true;		
      }
    } 
  }

  String[] parseArgs( String argList )
  {		
    // Only spaces delimit, runs of spaces give no empty tokens, and tabs stay inside arguments;
    // for example, "-v  -o out" gives ["-v", "-o", "out"].
    StringTokenizer stok = new StringTokenizer( argList, " " );
    String[] args = new String[ stok.countTokens() ];
    int i = 0;
    while( stok.hasMoreTokens() ) { 
      args[ i++] = stok.nextToken();
    }
    return args;
  }

  String[] getEnvParams()
  {
    // An empty array rather than null lets execute test its length before passing null to exec.
    if ( this.envps.isEmpty() ) {
      return new String[0];
    }
    String[] eps = new String[ envps.size()];   
    envps.toArray( eps );
    return eps;
  }

  public ProcessOutputListener getOutputListener()
  {
    return outputListener;
  }

  public void setOutputListener( ProcessOutputListener outputListener )
  {
    this.outputListener =  outputListener;
  }
}
