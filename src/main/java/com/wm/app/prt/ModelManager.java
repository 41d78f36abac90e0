package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.FileUtils;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayUtils;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is responsible for:
 * 
 * -reading the fragment files of the packages
 * -adding fragments to a package
 * -removing fragments from a package
 * 
 * -adding models to a package
 * -removing models from a package
 * 
 * -suspending and resuming the triggers used by models
 * 
 */
public final class ModelManager
{
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_FRAGMENT = "fragment";
    private static final String KEY_WMPRT = "wmprt";
    private static final NSName RESOLVER_SVC = NSName.create("wm.prt.duplicate:checkDuplicates");
    private static final String METADATA_UPLOAD_SVC = "wm.designer.metadata.PackageAccess:scanAndUpload";
    

    /* packageInfo: pkgName => fileName => <midName, midVersion, fid, fileModified>[] **/
    private static Map packageInfo = new HashMap();
    /**
     * modelInfo maps ModelIdentifier to fragment ID to {package name, fragment File}.
     * removeFragment uses it to find the XML file to delete and the packageInfo entry to drop.
     */
    private static Map modelInfo  = new HashMap();

    // Local cache used to store the in-doubt detection value against each trigger
    private static ConcurrentMap inDoubtDetection = new ConcurrentHashMap();

    /**
     * Constructor
     */
    private ModelManager() {}

    /**
     * Called when Process Run Time starts to read through all packages active at startup.
     * 
     * @throws IOException     when reading a file failed
     * @throws ProcessException when parsing a configuration file
     */
    public static void readAllPackages() throws IOException, ProcessException
    {
        // Every active package is read again and the returned maps are discarded. An IOException
        // from one package stops the packages after it.
        com.wm.app.b2b.server.Package[] pkgArray = PackageManager.getAllPackages();
        
        for (int i=0; i<pkgArray.length; i++)
        {
            String pkg = pkgArray[i].getName();
            JL.logGeneral(5, 80, new Object[]{pkg});

            rereadPackage(pkg);
        }
    }

    /**
     * This drops every fragment recorded for a package whose wmprt directory is gone. The result
     * holds only "MissingFragments", and it is an empty map when pkgFiles is null.
     */
    private static Map removeFiles(Map pkgFiles) throws ProcessException
    {
        Map info = new HashMap();
        if (pkgFiles != null)
        {
            List deleted = new ArrayList();
            Iterator<Map.Entry> iter = pkgFiles.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = iter.next();
                String filePath = (String)entry.getKey();
                Object[] fileInfo = (Object[])entry.getValue();
         
                ModelIdentifier modelIdentifier= new ModelIdentifier((String)fileInfo[0], (String)fileInfo[1]);
                String fid        = (String)fileInfo[2];

                removeFragment(modelIdentifier, fid);
                deleted.add(new File(filePath).getName());
            }
            info.put("MissingFragments", deleted.toArray(new String[deleted.size()]));
        }

        return info;
    }

    /**
     * Re-read files of a package.  Remove fragments from memory that no longer exist in the
     * file or have been updated since they were last read.
     * @param name name of package to load
     * @throws IOException      when reading a file failed
     * @throws ProcessException when parsing a configuration file
     */
    public static Map rereadPackage (String name) throws IOException, ProcessException
    {
        // get any existing file info
        HashMap pkgFiles = (HashMap)packageInfo.get(name);

        Resources resources = new com.wm.app.b2b.server.Resources(com.wm.app.b2b.server.Server.getResources());
        resources.getPackagesDir();
        File cfg = resources.getPackageConfigDir(name);
        // Fragment XML files live in the wmprt subdirectory of the package's config directory.
        File prt = new File(cfg, KEY_WMPRT);

        // package has no configurations...
        if (!prt.exists())
        {
            // Setting the package entry to null before removeFiles runs means removeFragment finds
            // no file map for this package and leaves pkgFiles alone. removeFiles can then iterate
            // pkgFiles without it changing underneath.
            packageInfo.put(name, null);
            return removeFiles(pkgFiles);
        }
        
        // create an empty map if needed
        if (pkgFiles == null)
        {
            pkgFiles = new HashMap();
            packageInfo.put(name, pkgFiles);
        }

        List newFrags = new ArrayList();
        List oldFrags = new ArrayList();
        List modFrags = new ArrayList();
        List delFrags = new ArrayList();
        // list() returns null when wmprt is not a directory or cannot be read. All recorded files
        // are then handled as missing.
        String[] xml = prt.list();
        // The loop works on a copy. Every file seen in the directory is removed from the copy, so
        // whatever remains afterwards was recorded before but is no longer on disk. removeFragment
        // at the end removes entries from pkgFiles itself, which is safe because only the copy is
        // being iterated.
        HashMap clone = (HashMap)pkgFiles.clone();

        int i;
        if (xml != null)
        {
            for (i = 0; i < xml.length; i++)
            {
                // Only names ending in lower-case ".xml" are read as fragments. Other files are
                // neither indexed nor counted as missing.
                if (xml[i].endsWith(".xml"))
                {
                    File file = new File(prt, xml[i]);
                    String path = file.getAbsolutePath();

                    // find the old file
                    Object[] info = (Object[])clone.get(path);

                    // info[3] is the lastModified value stored by addFragFileToPackage. The file
                    // counts as unchanged when the recorded time is at or after the file's current
                    // time. For example, recorded 5000 and on disk 5000 means unchanged; recorded
                    // 5000 and on disk 7000 means it is read again.
                    if (info != null && (Long)info[3] >= file.lastModified())
                    {
                        // file has been read since the last update
                        oldFrags.add(file.getName());
                    }
                    else
                    {
                        JL.logGeneral(5, 83, new Object[]{xml[i]});
                        try
                        {
                            // The file is listed as new or modified before parsing, so a file that
                            // fails to parse, or meets a pool that is down, still appears in that list. After a failure the old
                            // record keeps its old timestamp, or no record exists, so the next
                            // reread tries the file again.
                            if (info == null)
                                newFrags.add(file.getName());
                            else
                                modFrags.add(file.getName());
                            PRTFragmentDef frag = readFragFile(path);

                            // add the fragment to our indices
                            ModelIndexer.add(frag);
                            ModelIdentifier modelIdentifier = frag.getModelIdentifier();

                            ModelIndexer.removeEndpointReference(modelIdentifier);
                            Storage.setModelExists(modelIdentifier, true);
                            Storage.refreshQoSCache(modelIdentifier);
                            
                            // add fragment info to the package config
                            addFragFileToPackage(name, frag, file);
                            Map map = (Map)modelInfo.get(modelIdentifier);
                            if (map == null)
                            {
                                map = new HashMap();
                                modelInfo.put(modelIdentifier, map);
                            }
                            
                            // This record lets removeFragment find the package and file for the
                            // fragment later.
                            map.put(frag.fragmentId, new Object[]{name, file});
                        }
                        catch (ProcessException | ISRuntimeException e)
                        {
                            MessageLogger.exceptionGeneral(84, e, new Object[]{path});
                        }
                    }
                    // The path is removed from the copy even when parsing failed. A broken file is
                    // therefore never treated as missing, and its previously indexed fragment
                    // stays in place.
                    clone.remove(path);
                }
            }
        }

        // These are files recorded earlier but no longer listed in wmprt. Their files are already
        // gone, so removeFragment only updates the index and the maps. A fragment read from another
        // file above (a renamed file) stays indexed under that file; only the old record goes.
        if (!clone.isEmpty()) 
        {
            // Files that were there have been removed
            JL.logGeneral(5, 86, new Object[]{Integer.valueOf(clone.size()).toString(), name});
                
            Iterator<Map.Entry> iter = clone.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = iter.next();
                String path = (String)entry.getKey();
                Object[] info = (Object[])entry.getValue();
      
                ModelIdentifier modelIdentifier = new ModelIdentifier((String)info[0], (String)info[1]);
                String fid = (String)info[2];

                ModelIndexer.removeEndpointReference(modelIdentifier);
                Map frags = (Map)modelInfo.get(modelIdentifier);
                Object[] recorded = (frags == null ? null : (Object[])frags.get(fid));
                if (recorded != null && !path.equals(((File)recorded[1]).getAbsolutePath()))
                    pkgFiles.remove(path);
                else
                    removeFragment(modelIdentifier, fid);
                delFrags.add(new File(path).getName());
            }
        }

        // toArray creates a new array of the right size for each non-empty list, so sharing one
        // empty array is enough.
        String[] emptyArray = new String[0];
        Map returnInfo = new HashMap();
        returnInfo.put("NewFragments", newFrags.toArray(emptyArray));
        returnInfo.put("ModifiedFragments", modFrags.toArray(emptyArray));
        returnInfo.put("ExistingFragments", oldFrags.toArray(emptyArray));
        returnInfo.put("MissingFragments", delFrags.toArray(emptyArray));

        // return the fragment file names grouped by their state
        return returnInfo;
    }

    /**
     * Read a fragment XML file into an object.
     * @param path      full name of fragment file
     * @return (PRTFragmentDef) the new fragment from the file
     * @throws (ProcessException) errors
     */
    public static PRTFragmentDef readFragFile (String path) throws ProcessException
    {
        File file = new File(path);

        // Existence is checked before readability, so a missing file reports "does not exist"
        // rather than "cannot read".
        if (!file.exists())
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_DNE, ArrayUtils.ary(path));
        if (!file.canRead())
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOREAD, ArrayUtils.ary(path));
        PRTFragmentDef frag;
        IData wrap;
        try
        {
            wrap = IDataCodingUtil.readXmlFile(path);
        }
        catch (ProcessException e)
        {
            MessageLogger.exceptionGeneral(87, e, new Object[]{path});
            throw new ProcessException(e, PRTExceptionConstants.EXC_FRAG_READERR, path);
        }

        IDataCursor wrapCursor = wrap.getCursor();
        // The key must match the one used by saveFragment. A file without it is rejected as having
        // no fragment.
        frag = (PRTFragmentDef)IDataUtil.get(wrapCursor, KEY_FRAGMENT);
        wrapCursor.destroy();
        if (frag == null)
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOFRAG, ArrayUtils.ary(path));

        return frag;
    }

    /**
     * Remove a fragment and mark it inactive. Called when fragment is no longer in a configuration file.
     * @param modelIdentifier model the fragment belongs to
     * @param fid          fragment ID about to be removed
     * @throws ProcessException errors
     */
     public static void removeFragment(ModelIdentifier modelIdentifier, String fid) throws ProcessException
     {
         JL.logGeneral(5, 88, new Object[]{fid});

         if (ModelIndexer.remove(new FragmentIdentifier(modelIdentifier, fid)) == 3) 
         {
             // Last fragment of the ModelID has been removed
             Storage.setModelExists(modelIdentifier, false);
         }


         Map outer = (Map)modelInfo.get(modelIdentifier);
         Object[] info = (outer == null ? null : (Object[])outer.get(fid));

         // info is null for a fragment never recorded here. Only the index and the model-exists
         // flag are updated in that case.
         if (info != null)
         {
             String pkg = (String)info[0];
             File xml = (File)info[1];
             Map map = (Map)packageInfo.get(pkg);
             if (map != null)
                 map.remove(xml.getAbsolutePath());
             outer.remove(fid);
             if ((xml != null) && xml.exists())
             {
                 JL.logGeneral(5, 89, new Object[]{xml.getName()});
                 // Removing a fragment also deletes its XML file from the package's wmprt
                 // directory.
                 xml.delete();
             }
         }
     }
     
     /**
      * add a model to the package model directory structure
      * @param pkg the package 
      * @param processName the processName
      * @param processProject the project of the process
      * @param modelFile the process file content
      * @param configFile the config file content
      * @param imageFileJPEG the jpeg image content, may be null
      * @param imageFileSVG the svg image content, may be null
      * @throws ProcessException errors
      * 
      * Here the following actions are peformed in the Service
      *	-- if directories of the process name is
      *      -- yes -- don't create directory
      *      -- no  -- create directory structure
      *   
      *      Write the process and config files
      *      Write graph jpeg/svg image files for those not null
      *      If exception 
      *      -- remove the model directory files
      *      -- remove the model directory
      *      -- end
      */
      	
     public static void addModel (String pkg, String processName, String processProject, 
    		                      byte[] modelFile, byte[] configFile, byte[] imageFileJPEG, byte[] imageFileSVG) 
    	throws ProcessException
     {
    	 JL.logGeneral(5, 92, new Object[] {pkg, processName});
    	 
         File cfg = Server.getResources().getPackageConfigDir(pkg);
         File modelDir = new File(cfg, String.format("model/%s/%s", processProject, processName));

         try
         {
             // Canonical paths resolve any ".." in processProject or processName before the result
             // is checked against the package's model directory.
             FileUtils.validateFile(modelDir.getCanonicalPath(), new File(cfg, "model").getCanonicalPath(), false);
         }
         catch (IOException e)
         {
             throw new ProcessException(PRTExceptionConstants.EXC_MODEL_WRITEERR, pkg, processName);
         }

         // create model directory if it does not exist
         if (!modelDir.exists() && !modelDir.mkdirs()) 
         {
        	 JL.logGeneral(5, 91, new Object[] {modelDir});
             return;
         }
         
       	 try 
    	 {
       		 String modelDirPath = modelDir.getCanonicalPath();
       		 File targetFile = new File(modelDir, processName + ".process");
       		 FileUtils.validateFile(targetFile.getCanonicalPath(), modelDirPath, false);
       		 // FileOutputStream truncates an existing file, so adding a model again overwrites the
       		 // files of the same name.
       		 try (FileOutputStream fos = new FileOutputStream(targetFile))
       		 {
       			 fos.write(modelFile);
       		 }
       		 
       		 targetFile = new File(modelDir, processName + ".config");
       		 FileUtils.validateFile(targetFile.getCanonicalPath(), modelDirPath, false);
       		 try (FileOutputStream fos = new FileOutputStream(targetFile))
       		 {
       			 fos.write(configFile);
       		 }
    		 
    		 if (imageFileJPEG != null)
    		 {
        		 targetFile = new File(modelDir, processName + ".jpg");
        		 FileUtils.validateFile(targetFile.getCanonicalPath(), modelDirPath, false);
        		 try (FileOutputStream fos = new FileOutputStream(targetFile))
        		 {
        			 fos.write(imageFileJPEG);
        		 }
    		 }
    		 
    		 if (imageFileSVG != null)
    		 {
        		 targetFile = new File(modelDir, processName + ".svg");
        		 FileUtils.validateFile(targetFile.getCanonicalPath(), modelDirPath, false);
        		 try (FileOutputStream fos = new FileOutputStream(targetFile))
        		 {
        			 fos.write(imageFileSVG);
        		 }
    		 }
    	 }
    	 catch (Exception e) 
    	 {
    		 // Cleanup empties and removes the whole model directory, including files left there
    		 // by an earlier addModel, before the error is raised.
    		 handleAddModelError(pkg, processName, modelDir);
    		 throw new ProcessException(PRTExceptionConstants.EXC_MODEL_WRITEERR, pkg, processName);
    	 }
     }
     
     /**
      * remove a model from a package
      * @param pkg package
      * @param processName the processName
      * @param processProject the project of the process
      * 
      * logic is 
      * if the model directory does not exist, do nothing
      * otherwise remove the model directory files and the directory
      * 
      * @throws ProcessException errors
      */
      public static void removeModel (String pkg, String processName, String processProject)
      throws ProcessException
     {
    	 JL.logGeneral(5, 99, new Object[] {pkg, processName});
    	 
         File cfg = Server.getResources().getPackageConfigDir(pkg);
         File modelDir = new File(cfg, String.format("model/%s/%s", processProject, processName));

         try
         {
             FileUtils.validateFile(modelDir.getCanonicalPath(), new File(cfg, "model").getCanonicalPath(), false);
         }
         catch (IOException e)
         {
             throw new ProcessException(PRTExceptionConstants.EXC_MODEL_REMOVEERR, pkg, processName);
         }

         // check to see if configuration files exist
         if (!modelDir.exists())
         {
             // A model directory that does not exist is not an error.
             return;
         }
        
         try 
         {
        	 // get all files from the model directory
        	 File[] files = modelDir.listFiles();
        	 
        	 // listFiles returns null when the path is not a directory or cannot be read. The
        	 // directory itself is then left in place.
        	 if (files != null)
        	 {
	        	 // for each file
	        	 for (File file: files)
	        	 {
	        		 // Delete the file
	        		 file.delete();
	        	 }
        	 
	        	 // File.delete removes only an empty directory. It fails and returns false if any
	        	 // file or subdirectory could not be deleted in the loop above, and no exception
	        	 // results.
	        	 modelDir.delete();
        	 }
         } 
         catch (Exception e) 
         {
        	 throw new ProcessException(PRTExceptionConstants.EXC_MODEL_REMOVEERR, pkg, processName);
         }
     }
      
     /**
      * This is best-effort cleanup: delete results are not checked, and any exception is only
      * logged.
      */
     private static void handleAddModelError (String pkg, String processName, File processModelDir)
     {
    	 JL.logGeneral(5, 93, new Object[] {pkg, processName});
    	 
         try 
         {
        	// get all files from the model directory
         	File[] files = processModelDir.listFiles();
         	
         	if (files != null)
         	{
	        	 // for each file
	        	 for (File file: files)
	        	 {
	        		 // Delete the file
	        		 file.delete();
	        	 }
         	}
         	
        	// delete the model directory
        	processModelDir.delete();
         } 
         catch (Exception e)
         {
            JL.logGeneral(5, 94, new Object[] {pkg, processName, FwException.stack(e)});
         }
     }
    
    /**
     * Add a new XML file.
     * @param pkg the package 
     * @param file the filename
     * @param frag fragment to add
     * @throws ProcessException errors
     */
    public static void addFragment (String pkg, String file, PRTFragmentDef frag) throws ProcessException
    {
        JL.logGeneral(5, 90, new Object[] {pkg, file});

        File cfg = Server.getResources().getPackageConfigDir(pkg);
        File prt = new File(cfg, KEY_WMPRT);
        // check to see if configuration directory exists
        if (!prt.exists() && !prt.mkdirs())
        {
            JL.logGeneral(5, 91, new Object[] {prt});
            return;
        }

        File xml = new File(prt, file);
        
        try 
        {
        	FileUtils.validateFile(xml.getCanonicalPath(), prt.getCanonicalPath(), false);
        } 
        catch (IOException e)
        {
        	throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, xml);
        }
        
        // An existing read-only file is rejected. A file that does not exist yet passes this
        // check.
        if (xml.exists() && !xml.canWrite())
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOWRITE, xml);

        // save our new fragment
        saveFragment(xml, frag);
        // add the fragment to our index hashtables
        ModelIndexer.add(frag);
        // add model information for the fragment to our index hashtables
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        
        Map map = (Map)modelInfo.get(modelIdentifier);
        if (map == null)
        {
            map = new HashMap();
            modelInfo.put(modelIdentifier, map);
        }
        map.put(frag.fragmentId, new Object[]{pkg, xml});

        // a new fragment was added, so the model exists
        Storage.setModelExists(modelIdentifier, true);
        // record the fragment file and its last modified time for the package
        addFragFileToPackage(pkg, frag, xml);
    }

    private static void addFragFileToPackage(String packageName, PRTFragmentDef frag, File fragFile)
    {
        HashMap pkgFiles;
        pkgFiles = (HashMap)packageInfo.get(packageName);
        if (pkgFiles == null)
        {
            pkgFiles = new HashMap();
            packageInfo.put(packageName, pkgFiles);
        }
        ModelIdentifier modelIdentifier = frag.getModelIdentifier(); 
        String path = fragFile.getAbsolutePath();
        // The record layout is {model ID, model version, fragment ID, lastModified}. The long is
        // boxed to a Long, and the casts in rereadPackage and removeFiles depend on this order and
        // these types.
        pkgFiles.put(path, new Object[]{modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), frag.fragmentId, fragFile.lastModified()});
    }

    /**
     * Save a fragment.
     * @param xml file to which to write the fragment
     * @param frag fragment to save
     * @throws ProcessException errors
     */
    public static void saveFragment (File xml, PRTFragmentDef frag) throws ProcessException
    {
        // save our new fragment
        IData save = IDataFactory.create();
        IDataCursor saveCursor = save.getCursor();
        IDataUtil.put(saveCursor, KEY_FRAGMENT, frag);
        // The timestamp is stored next to the fragment. readFragFile reads only the "fragment"
        // key.
        IDataUtil.put(saveCursor, KEY_TIMESTAMP, new Date());
        saveCursor.destroy();

        File fragFile = xml;
        try
        {
            // A null file means an already recorded fragment is being rewritten in place. If the
            // model or fragment is not in modelInfo, the lookup throws and is reported as a write
            // error with a null file.
            if (fragFile == null) 
            {
                Map map = (Map)modelInfo.get(frag.getModelIdentifier());
                Object[] info = (Object[])map.get(frag.fragmentId);
                fragFile = (File)info[1];
            }
        } 
        catch (Exception ex) 
        {   
            throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, fragFile);
        }

        try
        {
            IDataCodingUtil.writeXmlFile(fragFile.getAbsolutePath(), save);
        }
        catch (ProcessException e) 
        {
        	throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, fragFile);
        }
    }

    /**
     * Update model stats and states.
     * @param req input variables from the service
     * @throws ProcessException errors
     */
    public static void handleModelControl(IData req) throws ProcessException
    {
        IDataCursor reqCursor = req.getCursor();
        String emid = (String)IDataUtil.get(reqCursor, "EnableModelID");
        String eModelVersion = (String)IDataUtil.get(reqCursor, "EnableModelVersion");
        Boolean eUpdateRunningInstances = IDataUtil.getBoolean(reqCursor,"EnableModelUpdateRunningInstances");

        String dmid = (String)IDataUtil.get(reqCursor, "DisableModelID");
        String dModelVersion = (String)IDataUtil.get(reqCursor, "DisableModelVersion");
        
        // Auditing flags
        String etmid = (String)IDataUtil.get(reqCursor, "EnableTrackingModelID");
        String etModelVersion = (String)IDataUtil.get(reqCursor, "EnableTrackingModelVersion");
        String dtmid = (String)IDataUtil.get(reqCursor, "DisableTrackingModelID");
        String dtModelVersion = (String)IDataUtil.get(reqCursor, "DisableTrackingModelVersion");
        
        // Logging flags
        String elmid = (String)IDataUtil.get(reqCursor, "EnableLoggingModelID");
        String dlmid = (String)IDataUtil.get(reqCursor, "DisableLoggingModelID");
        reqCursor.destroy();
        
        // Empty request fields become null, so an enable or disable that was not requested yields
        // an identifier with null parts. updateRunningInstances returns early on such an
        // identifier.
        emid = StringUtils.convertEmptyToNull(emid);
        eModelVersion = StringUtils.convertEmptyToNull(eModelVersion);
        ModelIdentifier eModelIdentifier = new ModelIdentifier(emid, eModelVersion);

        dmid = StringUtils.convertEmptyToNull(dmid);
        dModelVersion = StringUtils.convertEmptyToNull(dModelVersion);
        ModelIdentifier dModelIdentifier = new ModelIdentifier(dmid, dModelVersion);

        // Sets both the Enabling and the disabling flags 
        Storage.setModelEnabled(eModelIdentifier, dModelIdentifier);
        
        etmid = StringUtils.convertEmptyToNull(etmid);
        etModelVersion = StringUtils.convertEmptyToNull(etModelVersion);
        ModelIdentifier etModelIdentifier = new ModelIdentifier(etmid, etModelVersion);

        dtmid = StringUtils.convertEmptyToNull(dtmid);
        dtModelVersion = StringUtils.convertEmptyToNull(dtModelVersion);
        ModelIdentifier dtModelIdentifier = new ModelIdentifier(dtmid, dtModelVersion);

        Storage.setModelTrackingEnabled(etModelIdentifier, dtModelIdentifier);
        
        elmid = StringUtils.convertEmptyToNull(elmid);
        // Instance logging is switched per model ID only, so the version is always null.
        ModelIdentifier elModelIdentifier = new ModelIdentifier(elmid, null);

        dlmid = StringUtils.convertEmptyToNull(dlmid);
        ModelIdentifier dlModelIdentifier = new ModelIdentifier(dlmid, null);
        
        Storage.setModelInstanceLoggingEnabled(elModelIdentifier, dlModelIdentifier);


        // Move the running instances of the model to the enabled model version
        if ((eUpdateRunningInstances != null) && (eUpdateRunningInstances)) {
            updateRunningInstances(eModelIdentifier);
        }
    }

    /**
     * Marks the running instances of a model for a change to the given model version.
     * The first fragment and the QoS of the model are looked up and passed to
     * InstanceManager.markInstanceChangeVersion() for every PID that has to be updated.
     * PIDs returned by StorageJDBC.getPidsForModelVersionChange() that are not yet cached
     * in StorageMemory are added to the cache before the PIDs to update are fetched.
     * @param modelIdentifier the model ID and version the instances are moved to
     * @throws ProcessException errors
     */
    private static void updateRunningInstances(ModelIdentifier modelIdentifier)
            throws ProcessException
    {

        // Skip processing for a null modelIdentifier
        if (modelIdentifier.isNull())
        {
            return;
        }
            // The first fragment and the QoS are fetched once and used for every PID below.
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

            // Storage.getModelQoS will get qos from cache
            QualityOfService qos =  Storage.getModelQoS(modelIdentifier);
            Map<String,String> versionMap=StorageJDBC.getPidsForModelVersionChange(modelIdentifier);
            Iterator<String>itr=versionMap.keySet().iterator();

            // Here we are matching Pids of latest models returned by StorageJDBC
            // with the Pids already cached in StorageMemory. All the PIDS and the
            // Corresponding modelID which aren't matched, will be added in the cache
            // After this, StorageMemory.getPidsForModelVersionChange returns pids to
            // be updated and their corresponding updated modelIdentifiers
            while(itr.hasNext())
            {
                String pid = itr.next();
                // A PID already cached keeps its cached identifier. Only uncached PIDs get the
                // database version added under the requested model ID.
                if(StorageMemory.getMidByPid(pid) == null)
                {
                    ModelIdentifier midToUpgrade=new ModelIdentifier(modelIdentifier.getModelId(),versionMap.get(pid));
                    StorageMemory.addMidByPid(pid, midToUpgrade);
                }
            }
            // This set is read after the cache update above, so PIDs that were only in the
            // database are included.
            Set pidsToUpdate =StorageMemory.getPidsForModelVersionChange(modelIdentifier);

            // Loop to iterate through all the pids that have changed versions and need to be updated
            Iterator iter = pidsToUpdate.iterator();
            while (iter.hasNext())
            {
                String pid = (String) iter.next();
                try
                {
                    // A failure for one PID is logged and does not stop the remaining PIDs.
                    InstanceManager.markInstanceChangeVersion(pid,frag,qos,false);
                }
                catch (ProcessException e)
                {
                    // Log the stack trace and continue with the remaining instances
                JL.logGeneral(5, 2, new Object[]{FwException.stack(e)});
            }
        }
    }

    // Checks whether the trigger has in-doubt detection enabled with the
    // duplicate check service as its resolver service
    public static boolean isInDoubtDetection(String triggerName, boolean isTriggeredByJMS)
    {
        // Before getting started, let's check the local cache
        Boolean inDoubt = (Boolean) inDoubtDetection.get(triggerName);
        // Both true and false are cached, and nothing in this class removes an entry. Later
        // changes to a trigger's settings are therefore not seen here. triggerName must be
        // non-null because ConcurrentHashMap rejects null keys.
        if (inDoubt != null)
        {
            return inDoubt.booleanValue();
        }

        // Value not found in local cache, ask IS to get the value
        inDoubt = Boolean.FALSE;

        if (isTriggeredByJMS)
        {
            try
            {
                JMSTriggerFacade  trigger = new JMSTriggerFacade(triggerName);
                if (trigger.getInDoubtDetection())
                {
                    NSName resolverService = trigger.getResolverServiceName();
                    // Only the exact resolver service wm.prt.duplicate:checkDuplicates counts.
                    // In-doubt detection with any other resolver returns false.
                    if (resolverService != null && resolverService.equals(RESOLVER_SVC))
                    {
                        inDoubt = Boolean.TRUE;
                    }
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        else
        {
            try{
                // This must be a regular trigger
                TriggerFacade trigger = new TriggerFacade(triggerName);

                if (trigger.isInDoubtDetection())
                {
                    NSName resolverService = trigger.getResolverServiceName();
                    if (resolverService != null && resolverService.equals(RESOLVER_SVC))
                    {
                        inDoubt = Boolean.TRUE;
                    }
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        //Adding value to local cache to avoid lookup of trigger settings every time
        inDoubtDetection.putIfAbsent(triggerName, inDoubt);

        return inDoubt.booleanValue();
    }

    // Used to suspend or resume regular and JMS triggers.
        public static boolean suspendOrResumeInputTrigger(ModelIdentifier modelIdentifier, boolean suspendFlag) throws ProcessException {
            try{
                // The lookup uses the model ID alone, so input triggers of every version of the
                // model are affected.
                Set fragsforMid = ModelIndexer.fragIdsForMid(modelIdentifier.getModelId());
                Set triggerstoSuspend = new HashSet();
                Set jmsTriggerstoSuspend = new HashSet();
                for(Iterator iter = fragsforMid.iterator(); iter.hasNext();) {
                    // Each element is a map whose values are the fragments.
                    Map frags = (Map)iter.next();
                    for(Iterator<PRTFragmentDef> fragIter = frags.values().iterator(); fragIter.hasNext();) {
                        PRTFragmentDef frag = fragIter.next();
                        if(frag != null && frag.inputTriggerName != null) {
                            if(frag.usesJMS) {
                                // The sets keep each trigger name once, so a trigger shared by
                                // several fragments is switched only once.
                                if(jmsTriggerstoSuspend.isEmpty()) {
                                    jmsTriggerstoSuspend.add(frag.inputTriggerName);
                                } else if(!jmsTriggerstoSuspend.contains(frag.inputTriggerName)) {
                                    jmsTriggerstoSuspend.add(frag.inputTriggerName);
                                } 
                            } else {
                                if(triggerstoSuspend.isEmpty()) {
                                    triggerstoSuspend.add(frag.inputTriggerName);
                                } else if(!triggerstoSuspend.contains(frag.inputTriggerName)) {
                                     triggerstoSuspend.add(frag.inputTriggerName);
                                }
                            }
                        }
                    }
                }
                if(!triggerstoSuspend.isEmpty()) {
                    for (Iterator nameIter = triggerstoSuspend.iterator(); nameIter.hasNext();) {
                        TriggerFacade triggFac = null;
                        try {
                            // Trigger names that cannot be looked up are skipped without logging.
                            triggFac = new TriggerFacade((String)nameIter.next());
                        } catch(Exception e) {
                            //Do nothing
                            continue;
                        }

                        /* If a trigger is in an error state, suspension or resumption is not possible.
                        Hence, the trigger state is checked before suspending or resuming the trigger.*/
                        if(triggFac.isExecuteEnabled() && !isTriggerError(triggFac.getTriggerName()))
                        {
                            // Both processing and retrieval are switched, so a suspended trigger
                            // neither fetches nor processes documents.
                            triggFac.setProcessingSuspended(suspendFlag, true, true);
                            triggFac.setRetrievalSuspended(suspendFlag, true, true);
                        }
                    }
                }
                if(!jmsTriggerstoSuspend.isEmpty()) {
                    for (Iterator nameIter = jmsTriggerstoSuspend.iterator(); nameIter.hasNext();) {
                        JMSTriggerFacade jmstriggFac = null;
                        try {
                            jmstriggFac = new JMSTriggerFacade((String)nameIter.next());
                        } catch(Exception e) {
                            //Do nothing
                            continue;
                        }
                        try {
                            // JMS triggers are disabled to suspend and enabled to resume
                            if(suspendFlag) {
                                jmstriggFac.disableTrigger();
                            } else {
                                jmstriggFac.enableTrigger();
                            }
                        } catch(Exception e) {
                            //Do nothing
                        }
                    }
                }
            } 
            catch(Exception e)
            {
                JL.logGeneral(8, 3, new Object[]{FwException.stack(e)});
                throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
            }
            
            // true is returned whenever no exception escaped, including when no trigger was found
            // or changed.
            return true;
        }
    
    /**
     * Any exception while reading the trigger status counts as an error state.
     */
    private static boolean isTriggerError(String triggerName)
    {
        try
        { 
            //IS will throw an exception, if the trigger is in error state for any reason
            TriggerManagementUtil tmu = new TriggerManagementUtil(triggerName);
            tmu.getRetrievalAndProcessingStatusAsData();
        }
        catch (Exception e)
        {
            return true;
        }
        return false;
    }
    
    /**
     * true disables the trigger and false enables it. Failures are logged and never thrown.
     */
    public static void supendOrResumeRestartTrigger(boolean suspend) throws Exception {
         JMSTriggerFacade jmstriggFac = null;
            try {
                jmstriggFac = new JMSTriggerFacade("wm.prt.status:RestartTrigger");
                if(suspend) {
                    jmstriggFac.disableTrigger();
                } else {
                    jmstriggFac.enableTrigger();
                }
            } catch(Exception e) {
                JL.logGeneral(1, 3, new Object[]{FwException.stack(e)});
            }
        }
    
    /**
     * Upload runs only when the property is set. A ProcessException for one package is logged and
     * the next package is still processed.
     */
    public static void uploadModelMetadata() {
        if (!PRTProperties.isUploadMetadata())
        {
            return;
        }
        com.wm.app.b2b.server.Package[] pkgArray = PackageManager.getAllPackages();
        for (com.wm.app.b2b.server.Package pkg : pkgArray)
        {
            try
            {
                IData pipe = IDataFactory.create();
                IDataCursor cursor = pipe.getCursor();
                IDataUtil.put(cursor, "package", pkg.getName());
                cursor.destroy();
                JL.logGeneral(5, 95, new Object[]{pkg.getName()});
                IData output = IntegrationServer.invoke(METADATA_UPLOAD_SVC, pipe);
                logMetaDataUpload(output);
            }
            catch (ProcessException e) 
            {
                JL.logGeneral(5, 96, new Object[] {pkg.getName()});
                JL.logGeneral(1, 2, new Object[] {FwException.stack(e)});
            }
        }
    }
    
    /**
     * Both lists must be present in the output, because a for-each over null throws
     * NullPointerException.
     */
    private static void logMetaDataUpload(IData output)
    {
        IDataCursor cursor = output.getCursor();
        List<String> modelsUploaded = (List<String>)IDataUtil.get(cursor, "modelsUploaded");
        List<String> modelsWithErrors = (List<String>)IDataUtil.get(cursor, "modelsWithErrors");
        cursor.destroy();
        for(String model : modelsUploaded) 
        {
            JL.logGeneral(3, 97, new Object[] {model});
        }
        for(String model : modelsWithErrors) 
        {
            JL.logGeneral(3, 98, new Object[] {model});
        }
    }
}
