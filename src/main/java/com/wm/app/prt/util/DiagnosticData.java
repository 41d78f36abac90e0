package com.wm.app.prt.util;

import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wm.prt.dashboard;
import wm.prt.debug;

/*
 *This class supports the creation of support/diagnostic data that is important in analyzing and detecting specific problems.
 * This data contains the xml file generated from inspectDB.
 * In case of a Model problem, the model's process file, QoS setting details are stored.
 */
@SuppressWarnings("static-access")
public class DiagnosticData
{
	// the directory to store the generated files
	private static final File DIAG_DIR = Server.getResources().getPackagePubDir("WmPRT");
	/**
	 * Newest deployment first; getProcessBlob reads only the first row, so older deployments of
	 * the same model version are ignored.
	 */
	private static final String GET_PROCESS_FILE = "select PROCESSFILE from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? order by DEPLOYMENTVERSION desc";
	
	/**
	 * This returns the packed blob content in a byte array
	 * @param processKey
	 * @param modelVersion
	 * @throws Exception
	 */
	private static byte[] getProcessBlob(String processKey, String modelVersion) throws Exception
	{
		// Returns null when no definition matches the key and version.
		byte[] process = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try
		{
			conn = StorageJDBC.connectToProcessAudit();
			stmt = StorageJDBC.getStatementFromProcessAudit(conn, GET_PROCESS_FILE, "GET_PROCESS_FILE");
			stmt.setString(1, processKey);
			stmt.setString(2, modelVersion);
			set = stmt.executeQuery();
			if (set.next())
			{
				// PROCESSFILE is a bytea column, which the PostgreSQL driver reads with getBytes
				// (getBlob would take it for a large object id); the whole file comes in one array.
				process = set.getBytes(1);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Disposes the connection and result set in all cases, including when the query
			// throws.
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
		return process;
	}

	/**
	 * This runs the query on the DB and retrieves the blob data and stores it in a file
	 * @throws Exception
	 */
	private static File getProcessFile(ModelIdentifier modelId) throws Exception
	{
		// check for errors
		if (modelId == null)
		{
			return null;
		}
		// retrieve blob content 
		String processKey = modelId.getModelId();
		String modelVersion = modelId.getModelVersion();
		byte process[] = null;
		FileOutputStream fos = null;
		// Keeps the text after the last '/', e.g. "Proj/folder/Proc" becomes Proc.process; a key
		// without '/' is used whole.
		String processName = processKey.substring(processKey.lastIndexOf('/') + 1);
		File file = new File(DIAG_DIR, processName + ".process");
		try
		{
			process = getProcessBlob(processKey, modelVersion);
			// A model with no stored process file has no file to save.
			if (process == null)
			{
				return null;
			}
			fos = new FileOutputStream(file);
			fos.write(process);
		}
		catch (Exception e)
		{
			file = null;
			throw e;
		}
		finally
		{
			if (fos != null)
			{
				fos.close();
			}
		}
		return file;
	}

	/**
	 * This saves the process file to the zip
	 * @param modelId
	 * @param out
	 */
	public static void saveProcessFile(ModelIdentifier modelId, ZipOutputStream out)
	{
		File file = null;
		try
		{
			// Every save method reports failures into the zip through addErrors instead of
			// throwing, so one failing asset does not stop the rest of the dump.
			file = getProcessFile(modelId);
			if (file != null)
			{
				writeToZip(out, file, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This generates the model QoS setting dashboard output
	 * @param modelId
	 */
	private static File getModelQoS(ModelIdentifier modelId) throws Exception
	{
		// Writes the model's QoS flags and express pipeline setting, as returned by
		// wm.prt.monitor:getModelQoS, to QoS_settings.txt; a null modelId gives null.
		File file = null;
		// check for errors
		if (modelId == null)
		{
			return null;
		}

		// prepare pipeline for the input to the service
		QualityOfService qos = Storage.getModelQoS(modelId);
		String volatileTracking = Boolean.toString(qos.isVolatileTracking());
		String volatileTransitions = Boolean.toString(qos.isVolatileTransitions());
		String optimizeLocally = Boolean.toString(qos.isOptimizeLocally());
		String expressPipeline = dashboard.getExpressPipeline(modelId);

		//compute result
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		try
		{
			IDataUtil.put(pipeCursor, "ModelID", modelId.getModelId());
			IDataUtil.put(pipeCursor, "ModelVersion", modelId.getModelVersion());
			IDataUtil.put(pipeCursor, "VolatileTracking", volatileTracking);
			IDataUtil.put(pipeCursor, "VolatileTransitions", volatileTransitions);
			IDataUtil.put(pipeCursor, "OptimizeLocally", optimizeLocally);
			IDataUtil.put(pipeCursor, "ExpressPipeline", expressPipeline);
			Service.doInvoke("wm.prt.monitor", "getModelQoS", pipe);
			// The service's message output is removed so that it is not printed with the settings.
			IDataUtil.remove(pipeCursor, "message");
		}
		finally
		{
			pipeCursor.destroy();
		}

		//store its pretty print in file
		file = new File(DIAG_DIR, "QoS_settings.txt");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			dashboard.printToFile(out, pipe, "");
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
		return file;
	}

	/**
	 * This saves the model QoS setting to the diagnostic dump
	 * @param modelId
	 * @param out
	 */
	public static void saveModelQoS(ModelIdentifier modelId, ZipOutputStream out)
	{
		File file = null;
		try
		{
			file = getModelQoS(modelId);
			if (file != null)
			{
				writeToZip(out, file, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This generates the package version dump
	 */
	private static File getPEVersion() throws Exception
	{
		File file = null;
		// call packageInfo
		IData pipe = IDataFactory.create();
		// Asks packageInfo for WmPRT; its version and patchlist outputs are read back from the
		// same pipe.
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "package", "WmPRT");
		pipeCursor.destroy();
		Service.doInvoke("wm.server.packages", "packageInfo", pipe);
		// extract required fields
		pipeCursor = pipe.getCursor();
		String version = IDataUtil.getString(pipeCursor, "version");
		IData[] fixes = IDataUtil.getIDataArray(pipeCursor, "patchlist");
		pipeCursor.destroy();
		// A separate pipe holds only the patch list, so printToFile prints just the fixes under
		// its heading.
		IData outpipe = IDataFactory.create();
		pipeCursor = outpipe.getCursor();
		IDataUtil.put(pipeCursor, "Fix", fixes);
		pipeCursor.destroy();
		// write the data to file
		file = new File(DIAG_DIR, "WmPRT_version.txt");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			StringBuffer buf = new StringBuffer("Package :" + "WmPRT" + "\n");
			buf.append("Version :" + version);
			// getBytes uses the platform default charset.
			out.write(buf.toString().getBytes());
			dashboard.printToFile(out, outpipe, "\n\n===Fix applied===\n");
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
		return file;
	}

	/**
	 * This saves the package version info to the diagnostic dump.
	 * @param out
	 */
	public static void savePEVersion(ZipOutputStream out)
	{
		File file = null;
		try
		{
			file = getPEVersion();
			if (file != null)
			{
				writeToZip(out, file, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This generates the database version dashboard output
	 */

	private static File getDBConfiguration() throws Exception
	{
		// Versions are stored as strings under display labels, which printToFile writes as they
		// are.
		int engineDbVersion = StorageJDBC.getProcessEngineDBVersion();
		int auditDbVersion = StorageJDBC.getProcessAuditDBVersion();
		File file = null;

		//store its pretty print in file
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "ProcessEngine Database version", Integer.toString(engineDbVersion));
		IDataUtil.put(pipeCursor, "ProcessAudit Database version", Integer.toString(auditDbVersion));
		pipeCursor.destroy();

		file = new File(DIAG_DIR, "DB_config.txt");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			dashboard.printToFile(out, pipe, "");
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}

		return file;
	}

	/**
	 * This saves the database configuration settings to the diagnostic dump
	 * @param out
	 */
	public static void saveDBConfiguration(ZipOutputStream out)
	{
		File file = null;
		try
		{
			file = getDBConfiguration();
			if (file != null)
			{
				writeToZip(out, file, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * Invokes inspectDB and collects its output in the file
	 * @param pid
	 * @throws Exception
	 */
	private static File getInspectDBOutput(String pid, int iteration) throws Exception
	{
		File file = null;
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "InstanceId", pid);
		IDataUtil.put(pipeCursor, "InstanceIteration", iteration);
		pipeCursor.destroy();
		// inspectDB fills pipe in place; the whole pipe, inputs included, is written as XML.
		debug.inspectDB(pipe);

		//write it to xml file
		file = new File(DIAG_DIR, "inspectDB.xml");
		IDataCodingUtil.writeXmlFile(file.getAbsolutePath(), pipe);

		return file;
	}

	/**
	 * This calls the inspectDB and collects its output in an xml .
	 * @param pid
	 * @param out
	 */
	public static void saveInspectDBOutput(String pid, ZipOutputStream out)
	{
		File file = null;
		try
		{
			// pid holds both a process ID and an iteration, which AuditLogging splits apart.
			file = getInspectDBOutput(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
			if (file != null)
			{
				writeToZip(out, file, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This retrieves the instance log file and compresses it into the diagnostic dump
	 * @param pid : Instance id
	 * @param out : Zip output stream in which the compressed file will be stored
	 */
	public static void saveInstanceLog(String pid, ZipOutputStream out)
	{
		File file = null;
		// find the log file
		file = Server.getResources().getPackageDir("WmPRT");
		file = new File(file, "log");
		// The log is looked up by process ID alone, without the iteration.
		file = new File(file, AuditLogging.getProcessID(pid) + ".log");
		// A missing log is skipped without an error entry.
		if (!file.exists())
		{
			return;
		}
		try
		{
			// delete is false because this is the live log, not a generated copy.
			writeToZip(out, file, false);
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This takes the package of the corresponding input modelId and stores it in the extracted file.
	 * @param modelId
	 * @param out
	 */
	public static void saveModelPackage(ModelIdentifier modelId, ZipOutputStream out)
	{
		try
		{
			if (modelId != null)
			{
				// Only the package of the model's first fragment is dumped; the package zip is
				// built in DIAG_DIR and deleted once copied.
				PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelId);
				String pkg = frag.packageName;
				File dest = new File(DIAG_DIR, pkg + ".zip");
				PackageReplicator.createPackageZip(pkg, dest, null, null);
				writeToZip(out, dest, true);
			}
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * Stores the prt config file in the destination file
	 * @param out : Zip output stream in which the compressed file will be stored
	 */
	public static void saveConfigFile(ZipOutputStream out)
	{
		File file = null;
		// find the config file
		file = Server.getResources().getPackageDir("WmPRT");
		file = new File(file, "config");
		file = new File(file, "prt.cnf");
		if (!file.exists())
		{
			return;
		}
		try
		{
			// The config file is copied, never deleted.
			writeToZip(out, file, false);
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This stores the dashboard text file in the destination
	 * @param out : Zip output stream in which the compressed file will be stored
	 */
	public static void saveDashboard(ZipOutputStream out)
	{
		// generate the file
		IData pipeline = IDataFactory.create();
		// saveTextFile regenerates dashboard.txt, which is deleted after zipping.
		dashboard.saveTextFile(pipeline);
		File file = null;
		// find the dashboard file
		file = Server.getResources().getPackageDir("WmPRT");
		file = new File(file, "pub");
		file = new File(file, "dashboard.txt");
		if (!file.exists())
		{
			return;
		}
		try
		{
			writeToZip(out, file, true);
		}
		catch (Exception e)
		{
			addErrors(FwException.stack(e), out);
		}
	}

	/**
	 * This calls all the save function for process related assets(assets w.r.t a process ID)
	 * @param pid : Instance Id
	 * @param modelId : ModelIdentifier
	 * @param out: Zip output stream in which the compressed file will be stored
	 */
	public static void saveProcessAssets(String pid, ModelIdentifier modelId, ZipOutputStream out)
	{
		// A null stream skips every asset. Each save catches its own errors, so the order only
		// sets the entry order in the zip.
		if (out == null)
			return;
		DiagnosticData.saveInspectDBOutput(pid, out);
		DiagnosticData.saveProcessFile(modelId, out);
		DiagnosticData.saveInstanceLog(pid, out);
		DiagnosticData.saveModelQoS(modelId, out);
		DiagnosticData.saveModelPackage(modelId, out);
	}

	/**
	 * This calls all generic save functions (assets not specific to any process )
	 * @param out: Zip output stream in which the compressed file will be stored
	 */
	public static void saveGenericAssets(ZipOutputStream out)
	{
		if (out == null)
			return;
		savePEVersion(out);
		saveDBConfiguration(out);
		saveConfigFile(out);
		saveDashboard(out);
	}

	/**
	 * This code zips the given file and writes it to the zip output stream
	 * @param out
	 * @param file
	 * @param delete whether the file is deleted afterwards
	 * @throws Exception 
	 */
	public static void writeToZip(ZipOutputStream out, File file, boolean delete) throws Exception
	{
		final int BUFFER = 2048;
		byte data[] = new byte[BUFFER];
		int count;
		// Entries are named by the bare file name; ZipOutputStream rejects a name already used in
		// the stream with ZipException, so each asset needs a distinct file name.
		FileInputStream fi = new FileInputStream(file);
		BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
		ZipEntry entry = new ZipEntry(file.getName());
		try
		{
			out.putNextEntry(entry);
			while ((count = origin.read(data, 0, BUFFER)) != -1)
			{
				out.write(data, 0, count);
			}
		}
		finally
		{
			origin.close();
			fi.close();
			// Runs even when copying fails, so a generated file is removed either way.
			if (delete)
			{
				file.delete();
			}
		}
	}

	/**
	 * This stores all errors that occurred during the diagnostic dump.
	 * @param error
	 * @param out
	 */
	public static void addErrors(String error, ZipOutputStream out)
	{
		File errorFile = null;
		FileOutputStream err = null;
		// A null error gives no entry; the empty file is deleted.
		boolean empty = true;
		try
		{
			// Each error gets a file, and so an entry, of its own name, such as errors_123.txt.
			errorFile = File.createTempFile("errors_", ".txt", DIAG_DIR);
			err = new FileOutputStream(errorFile);
			if (error != null)
			{
				err.write(error.getBytes());
				empty = false;
			}
			// Closed before zipping so the bytes are on disk when writeToZip reads the file.
			err.close();
			if (!empty)
			{
				writeToZip(out, errorFile, true);
			}
			else
			{
				errorFile.delete();
			}
		}
		catch (Exception e)
		{
			// Failures while reporting errors are dropped so the dump goes on.
			return;
		}
	}

	/**
	 * This looks up the model identifier of the given instance.
	 * @param pid : Instance id
	 */
	public static ModelIdentifier getModelId(String pid)
	{
		ModelIdentifier model = null;
		//check if its a running instance
		try
		{
			// Running instances are found in Storage; any failure here falls through to the
			// audit-database lookup.
			model = Storage.getModelId(pid);
		}
		catch (Exception e)
		{
			//does nothing
		}
		// check in DB if the instance is archived or in store
		if (model == null)
		{
			String instanceId = AuditLogging.getProcessID(pid);
			Integer instanceIter = AuditLogging.getIteration(pid);
			IData[] tableData = ProcessAudit.readFromDatabase(instanceId, instanceIter);
			if (tableData != null)
			{
				// Only the first audit row supplies the process key and model version.
				IData row = tableData[0];
				IDataCursor cursor = row.getCursor();
				String processKey = IDataUtil.getString(cursor, "processKey");
				String modelVersion = IDataUtil.getString(cursor, "modelVersion");
				cursor.destroy();
				model = new ModelIdentifier(processKey, modelVersion);
			}
		}
		// null when the instance is found in neither place.
		return model;
	}

	/**
	 * This closes the file handles
	 * @param out : file Stream
	 * @param zip :Zip output stream
	 */
	public static void closeFileHandles(FileOutputStream out, ZipOutputStream zip)
	{
		try
		{
			// The zip is closed before the underlying stream so its trailing directory is written
			// while that stream is still open.
			if (zip != null)
			{
				zip.flush();
				zip.close();
			}
			if (out != null)
			{
				out.flush();
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
