package com.ralnoro.tkts.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.tkts.util.ByteExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the settings of AbstractLogger make the loggers write, and where. log4j is set up once per
 * JVM, at the first message written, so every test here shares the files of one folder.
 */
class LoggingTest
{
	/**
	 * The folder of the log files.
	 */
	@TempDir
	static Path folder;

	/**
	 * The log file's name as the class set it up, before the folder replaced it.
	 */
	private static String defaultLog;

	/**
	 * Points the file names at the folder, before anything is written.
	 */
	@BeforeAll
	static void pointFilesAtFolder()
	{
		defaultLog=AbstractLogger.JDBC_LOG;
		AbstractLogger.JDBC_LOG=folder.resolve("jdbc.log").toString();
		AbstractLogger.JDBC_ERROR_LOG=folder.resolve("jdbc_error.log").toString();
		AbstractLogger.JDBC_STATS_LOG=folder.resolve("jdbc_stats.log").toString();
	}

	/**
	 * Turns every flag off again, since setLevel only adds flags.
	 */
	@BeforeEach
	void resetSettings()
	{
		AbstractLogger.isTrace=AbstractLogger.isDebug=AbstractLogger.isInfo=false;
		AbstractLogger.isWarn=AbstractLogger.isError=AbstractLogger.isFatal=false;
		AbstractLogger.isAll=AbstractLogger.isTraceToNull=false;
		AbstractLogger.isOff=true;
		AbstractLogger.flush=0;
		AbstractLogger.debug=0;
	}

	/**
	 * The contents of a log file, or "" before it exists.
	 */
	private static String read(String fileName) throws IOException
	{
		Path path=Path.of(fileName);
		return Files.exists(path)?Files.readString(path):"";
	}

	/**
	 * The default log file lies in the temp directory, with a separator between the two.
	 */
	@Test
	void defaultLogLiesInTempDirectory()
	{
		assertEquals(Path.of(System.getProperty("java.io.tmpdir"),"dfs_jdbc.log"),Path.of(defaultLog));
	}

	/**
	 * At level TRACE, decoding a date writes its trace line into JDBC_LOG.
	 */
	@Test
	void traceLevelWritesDecodedDate() throws IOException
	{
		AbstractLogger.setLevel("TRACE");
		new ByteExtractor(new byte[] {(byte) 0xE8, 0x07, 5, 17}).getDate();
		assertTrue(read(AbstractLogger.JDBC_LOG).contains("DATE=[2024/5/17]"));
	}

	/**
	 * At level INFO trace is dropped and errors also reach the error log; statistics go to the
	 * statistics log with the measurement unit.
	 */
	@Test
	void levelsDecideWhatIsWrittenWhere() throws IOException
	{
		AbstractLogger logger=LoggerFactory.getLogger("LoggingTest");
		AbstractLogger.setLevel("INFO");
		logger.trace("trace-mark");
		logger.error("error-mark");
		assertFalse(read(AbstractLogger.JDBC_LOG).contains("trace-mark"));
		assertTrue(read(AbstractLogger.JDBC_LOG).contains("error-mark"));
		assertTrue(read(AbstractLogger.JDBC_ERROR_LOG).contains("error-mark"));
		AbstractLogger.setLevel("DEBUG");
		AbstractLogger.setMeasurementUnit("ms");
		logger.logOverallStatisticsTotals("Connection",3,1.5,1.0,2.0,4,0);
		String stats=read(AbstractLogger.JDBC_STATS_LOG);
		assertTrue(stats.contains("Connection") && stats.contains("count=3") && stats.contains("ms"),stats);
	}

	/**
	 * The flags that setLevel has set, as letters.
	 */
	private static String flags()
	{
		return (AbstractLogger.isTrace?"T":"")+(AbstractLogger.isDebug?"D":"")+(AbstractLogger.isInfo?"I":"")
			+(AbstractLogger.isWarn?"W":"")+(AbstractLogger.isError?"E":"")+(AbstractLogger.isFatal?"F":"")
			+(AbstractLogger.isAll?"A":"")+(AbstractLogger.isTraceToNull?"N":"")+(AbstractLogger.isOff?"O":"");
	}

	/**
	 * The static setters' rules, each branch once.
	 */
	@Test
	void settersFollowTheirRules()
	{
		String[][] levels={{"fatal","F"},{"ERROR","EF"},{"WARN","WEF"},{"INFO","IWEF"},{"OFF","IWEFO"},
			{"DEBUG","DIWEF"},{"bogus","DIWEFO"},{"TRACE","TDIWEF"},{null,"TDIWEFO"},{"ALL","TDIWEFA"}};
		for (String[] level : levels)
		{
			AbstractLogger.setLevel(level[0]);
			assertEquals(level[1],flags(),level[0]);
		}
		resetSettings();
		AbstractLogger.setLevel("null");
		assertEquals("TDIWEFN",flags());
		assertTrue(AbstractLogger.isDebugAll());
		String[][] flushes={{"n","BUFFERED_IO"},{"YES","IMMEDIATE_FLUSH"},{"maybe","IMMEDIATE_FLUSH"},{null,"IMMEDIATE_FLUSH"}};
		for (String[] flush : flushes)
		{
			AbstractLogger.setFlush(flush[0]);
			assertEquals(flush[1],AbstractLogger.getFlushType(),flush[0]);
		}
		String[][] debugs={{"NO","false"},{"y","true"},{"N","false"},{"other","true"},{"no","false"},{null,"true"}};
		for (String[] debug : debugs)
		{
			AbstractLogger.setDebugAll(debug[0]);
			assertEquals(debug[1],Boolean.toString(AbstractLogger.isDebugAll()),debug[0]);
		}
		String[][] units={{"ns","ns"},{"MS","ms"},{"min","min"},{"hours","s"},{null,"s"}};
		for (String[] unit : units)
		{
			AbstractLogger.setMeasurementUnit(unit[0]);
			assertEquals(unit[1],AbstractLogger.getDebugUnit(),unit[0]);
		}
		resetSettings();
	}
}
