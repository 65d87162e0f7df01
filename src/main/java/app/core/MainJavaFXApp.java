package app.core;

import app.core.api.Api;
import app.core.connection.ServerThread;
import app.core.logging.Logger;
import app.core.update.AppVersion;
import app.core.utilities.Pref;
import app.frames.SplashScreen;
import app.os.windows.WindowsEventsCommunicationThread;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
* This class is called at start up.
* 
* This class start up:
* - Splash screen
* - Logging
* 
*/
public class MainJavaFXApp extends Application {

    public static String app_version = "3.1.7.2.4";
  
    public static AppVersion currentVersion = AppVersion.from(app_version);
    public static int app_version_code = 301007;  
    public static int MINIMUM_ANDROID_VERSION = 83; 
    public static int MINIMUM_IOS_VERSION = 52; 
    public static boolean isMinimizedAtStartup = false;
    public static boolean isCustomBuild = false;
    public static String customBuildCode = "TTTpSe005"; 
    
    //Timing tools to check code speed
    public static long timingStartApp = 0;
    public static long timingStartSplash = 0;
    public static long timingStartGui = 0;
    
   
    //The base path (This jar)
    public static String appBasePath = "";
    public static String appJarPath = "";
    
    public static boolean use31Features = true;

    private int port;
    
    //Threads
    private ServerThread serverThread;

    //Views
    private SplashScreen splashStage;

    /**
     * Main thread
     * 
     * @param args
     */
    public static void main(String[] args) {

        //Check for parmameters
        if (args.length > 0) {
            //Start up minimized
            if (args[0].equals("-m")) {
                // Only the first argument is checked for -m; other flags are matched anywhere.
                isMinimizedAtStartup = true;
                Logger.get().log("Startup Parameters: Start up minimized");
            } 

            //Parametes
            for (int i = 0; i < args.length; i++) {
                //Register the args
                Logger.get().log("Startup Parameters: ", args[i]);

                //PLUGIN LOGGING ON
                if (args[i].equalsIgnoreCase("-logPlugin")) {
                    Logger.get().changePluginLogging(true);
                    Logger.get().log("Startup Parameters: Turning on plugin logging");
                }

                if (args[i].equalsIgnoreCase("-noLog")) {
                    // The message after this call may not be written, as logging has just been
                    // turned off.
                    Logger.get().turnOffLogging();
                    Logger.get().log("Startup Parameters: Turning off logging");
                }        

            }
            
        } else {
            Logger.get().log("Startup Parameters: None found");
        }

        launch(args);

    }

    @Override
    public void start(Stage primaryStage) {
        
        //For debugging and speed testing
        timingStartApp = System.currentTimeMillis();

        //Start logging
        if (OSUtils.isMacOs()) {
            // On macOS plugin logging is always on, whatever the startup arguments.
            Logger.get().turnOnPluginLogging();
        }
        initLogging();
        Logger.get().log("Logging initialized...");  
        if (isCustomBuild) {
            Logger.get().log("You are running a custom build. Custom builds are build for testing purposed only and should not be used for normal usage.");
            Logger.get().log("Custom Build code: " + customBuildCode);
        }
        //Already running check
        if (this.isAlreadyRunning()) {
            Logger.get().log("Already running, closing...");
            Platform.exit();
            //STOP THE THREAD
            System.exit(0);
            return;
        }
             
        //KIll services
        if (OSUtils.isWindowsOs()) {
            killServices();
        }

        //Check the base path where this app is running
        appBasePath = getRunningDir();
        appJarPath = appBasePath + "app" + File.separator;
        Logger.get().log("Base: " + appBasePath);       
        
        //Extended error info for non-default tracks and custom builds
        if ((currentVersion.getTrackId() == 0) && (isCustomBuild == false)) {
            Logger.get().log("Extended Error info: OFF");
        } else {
            Logger.get().log("Path jar: " + appJarPath);
            Logger.get().log("Extended Error info: ON");
            // The handler is set only on the thread running start, the FX application thread.
            Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> {
            Logger.get().logError("Unknown Exception", "An unexpected exception happened: " + throwable.getMessage());
            String stacktrace = "Stacktrace: " + System.lineSeparator();
            for (StackTraceElement line : throwable.getStackTrace()) {
                stacktrace = stacktrace + " - " + line.toString() + System.lineSeparator();
            }
            Logger.get().logError("Unknown Exception", stacktrace);
            });
        }

        //Windows events thread
        if (OSUtils.isWindowsOs()) {
            WindowsEventsCommunicationThread eventsThread = new WindowsEventsCommunicationThread();
            eventsThread.start();
        }        
   
        //Init splash screen
        this.showSplash();
    }

    /**
     * Search for the running dir
     * 
     * @return
     */
    private String getRunningDir() {

        String result = "";

        // Always true here, so the stored preference is checked first and, if set, returned
        // without saving again.
        if (result.isBlank()) {
            //Read preferences
            result = Pref.get().getRunningDir();
            if (result.isBlank() == false) {
                return result;
            }
        }

        //Get the working dir
        if (result.isBlank()) {

            String path = new File("").getAbsolutePath();
            // A working dir under system32 means the process was started from a system location,
            // so it is rejected and the next source is tried.
            if (path.toLowerCase().contains("system32") == false) {
                result = path + File.separator;
            }
        }

        //Get the working dir 2
        if (result.isBlank()) {

            String javahome = System.getProperty("java.home");
            // Parent of java.home, i.e. the folder holding the bundled runtime.
            String exeLocation = new File(javahome).getParent();
            if (exeLocation.toLowerCase().contains("system32") == false) {
                result = exeLocation + File.separator;
            }
        }

        //Try to figure out where the program is being run
        if (result.isBlank()) {
            try {
                //Searching for the current location
                URL location = MainJavaFXApp.class.getProtectionDomain().getCodeSource().getLocation();
                // location.getPath() can keep URL escapes such as %20, so a path with spaces may
                // not resolve.
                File base = new File(location.getPath());

                //Got it
                String path = base.getCanonicalPath() + File.separator;                
                if (path.toLowerCase().contains("system32") == false) {
                    result = path;
                }

            } catch (Exception ex) {
                //Not important
            }
        }

        //Fall back to the default windows install dir
        if (result.isBlank()) {
            return "C:\\Program Files (x86)\\Touch Portal\\";
        }

        //Saving to preferences
        Pref.get().setRunningDir(result);

        return result;
    }

    /**
     * Checks whether another instance is already running
     *
     * @return true if already running
     */
    private boolean isAlreadyRunning() {

        try {

            //Test ip
            int serverPort = Pref.get().getPortOne();
            String serverIp = Tools.getCurrentNetworkInterface().getIp();

            //Try starting the server, if this fails it is already running
            ServerSocket testSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
            // A timeout of 0 means no timeout; the socket is closed straight away anyway.
            testSocket.setSoTimeout(0);

            //Success > not running already
            testSocket.close();
            return false;

        } catch (UnknownHostException e1) {
            Logger.get().logError("Touch Portal Instance - Possible TP already running? :  | " + e1.getLocalizedMessage());
            // Asks the running instance to bring its window back before this one exits.
            Tools.sendMessageRestore("restore");
        } catch (IOException e) {
            Logger.get().logError("Touch Portal Already running, restoring current running Touch Portal instance... ");
            Tools.sendMessageRestore("restore");
        } catch (Exception e) {
            Logger.get().logError("Touch Portal Instance - start failed : " + e.getMessage());
        }

        return true;
    }

    /**
     * Launch splash screen
     *
     */
    private void showSplash() {
        //Splash screen
        splashStage = new SplashScreen(this, isMinimizedAtStartup);
        splashStage.initModality(Modality.APPLICATION_MODAL);
        splashStage.show();
    }

    /**
     * Enable logging (only needs to be done once)
     *
     */
    private void initLogging() {

        //Removes the old log file if it is too large
        try {
            // Throws if the log does not exist yet, which lands in the IOException branch and only
            // logs.
            long size = Files.size(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"));
            // About 1 MB; larger logs are truncated and marked with a header line.
            if (size > 1000000) {
                Files.write(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"), ("--- Cleaned Log File at Startup ---" + System.lineSeparator()).getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
            }

        } catch (IOException ex) {
            Logger.get().logError("Could not analyze log file and clear the log file.");
        } catch (Exception e) {
            Logger.get().logError("Could not analyze log file and clear the log file. Global error: " + e.getMessage());
        }

        //Init logging console
        Logger.get().log("*** TOUCH PORTAL START EVENT ***");

        //Tel the current date
        ZonedDateTime date = ZonedDateTime.now();
        Logger.get().log("Date", date.getYear() + " " + date.getMonth() + " " + date.getDayOfMonth());

        //Write app version
        Logger.get().log("Version: " + app_version);

        //Write system information
        Logger.get().log("OS: " + System.getProperty("os.name"));

    }

    /**
     * Starts the server communication thread
     */
    public void initCommunicationThread() {
        
        //Incoming connections
        try {

            //Starting server thread
            serverThread = new ServerThread();
            serverThread.start();
            
        } catch (UnknownHostException e1) {

            // port is never assigned in this class, so it logs as 0.
            Logger.get().logError("Server - creating socket error (Unknown host): " + this.port + " | " + e1.getLocalizedMessage());
        } catch (IOException e) {

            Logger.get().logError("Touch Portal Already running, restoring current running Touch Portal instance... ");
            Tools.sendMessageRestore("restore");
        }

    }

    /**
     * Force-stops the Touch Portal services process (windows only)
     */
    private void killServices() {

        // Forcibly ends the services process so a fresh one can start with this instance.
        ProcessBuilder pb = new ProcessBuilder("taskkill", "/F", "/IM", "touchportalservices.exe");
        Process process;
        try {
            process = pb.start();
            // Blocks start until taskkill returns; its exit code is ignored, so a missing process
            // is not an error.
            process.waitFor();
        } catch (IOException ex) {
            Logger.get().logError("Error", "Could not force the services to stop: " + ex.getMessage());
        } catch (InterruptedException ex) {
            Logger.get().logError("Error", "Could not wait for services closing: " + ex.getMessage());
        } catch (Exception ex) {
            Logger.get().logError("Error", "Closing services failed: " + ex.getMessage());
        }

    }

}
