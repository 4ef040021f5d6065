/*
 * An AspectJ aspect that writes one pipe-separated DEBUG line to a shared log4j logger before and
 * after the join points it matches. It matches JUnit 4 and JUnit 5 lifecycle methods,
 * ExternalResource rule hooks, static initializers of test-named classes, and every other method
 * and constructor. Each advice pair passes a start or finish marker to logDebug, which builds the
 * line from the join point's static signature. A static block creates the logger and registers a
 * shutdown hook, which flushes buffered appenders and writes the closing markers.
 */
package com.cybelio.logaspect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.ConstructorSignature;
import org.aspectj.lang.reflect.InitializerSignature;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class Interceptor {
	  /**
	   * Public, static and not final; the static block, the shutdown hook and every advice write
	   * through this one logger.
	   */
	  public static Logger LOGGER;
	  
	  static {
	    LOGGER = Logger.getLogger(Interceptor.class.getName());
	    // Kept in a final local so the hook's anonymous thread can read it; when the nameTest
	    // property is unset, neither the START-MANUAL nor the FINISH-MANUAL line is written.
	    final String testName = System.getProperty("nameTest");
	    if (testName != null) {
	      LOGGER.log(Level.TRACE, "START-MANUAL:" + testName);
	    }
	    // on JVM exit, force buffered writer appenders to flush and mark the end of the log
	    Runtime.getRuntime().addShutdownHook(new Thread()
	      {
	        public void run() {
	          // Only appenders attached to this logger itself are returned, not those inherited
	          // from parent loggers.
	          ArrayList<WriterAppender> writerAppenders = Interceptor.getAllWriterAppender(Interceptor.LOGGER);
	          for (WriterAppender ap : writerAppenders) {
	            // With immediate flush turned on, each append from here on flushes the writer, so
	            // the final info line pushes out everything that was buffered before it.
	            ap.setImmediateFlush(true);
	          }
	          if (testName != null) {
	            Interceptor.LOGGER.log(Level.TRACE, "FINISH-MANUAL:" + testName);
	          }
	          Interceptor.LOGGER.info("Flush-end-of-log");
	        }
	      });
	  }
	  
	/**
	 * This and the next four pointcuts each pair a JUnit 4 annotation with its JUnit 5
	 * counterpart, so one marker covers both runners.
	 */
	@Pointcut(value = "(execution(@org.junit.BeforeClass * *(..)) || execution(@(org.junit.jupiter.api.BeforeAll) * *(..)))", argNames = "")
	void setUpAll() {
	}

	@Pointcut(value = "(execution(@org.junit.Before * *(..)) || execution(@(org.junit.jupiter.api.BeforeEach) * *(..)))", argNames = "")
	void setUpOnce() {
	}

	@Pointcut(value = "(execution(@org.junit.Test * *(..)) || execution(@(org.junit.jupiter.api.Test) * *(..)))", argNames = "")
	void running() {
	}

	@Pointcut(value = "(execution(@org.junit.After * *(..)) || execution(@(org.junit.jupiter.api.AfterEach) * *(..)))", argNames = "")
	void tearDownOnce() {
	}

	@Pointcut(value = "(execution(@org.junit.AfterClass * *(..)) || execution(@(org.junit.jupiter.api.AfterAll) * *(..)))", argNames = "")
	void tearDownAll() {
	}

	// every method and constructor, except test class constructors, JUnit lifecycle methods,
	// JUnit rules and anything running in this aspect's own control flow
	@Pointcut(value = "((execution(* *(..)) || execution(new(..)))"
			+ " && (!execution(*Test.new(..)) && (!execution(Test*.new(..))"
			+ " && (!execution(*..*Test.new(..)) && (!execution(*..Test*.new(..)) && (!cflow(within(com.cybelio.logaspect.Interceptor)) && (!within(org.junit.rules.TestRule+) && (!within(org.junit.rules.MethodRule+) && (!setUpOnce() && (!setUpAll() && (!running() && (!tearDownOnce() && (!tearDownAll() && (!ruleSetup() && !ruleTearDown()))))))))))))))", argNames = "")
	void traceMethods() {
	}

	/**
	 * Matches the before hook of any ExternalResource subtype; traceMethods excludes it, so a rule
	 * hook logs RULE markers instead of METHOD markers.
	 */
	@Pointcut(value = "execution(* org.junit.rules.ExternalResource+.before(..))", argNames = "")
	void ruleSetup() {
	}

	@Pointcut(value = "execution(* org.junit.rules.ExternalResource+.after(..))", argNames = "")
	void ruleTearDown() {
	}
  
	/**
	 * Class names that start or end with Test, in the default package or any package, excluding
	 * the aspect's own initializer.
	 */
	@Pointcut(value = "((staticinitialization(*Test)"
			+ " || (staticinitialization(*..*Test)"
			+ " || (staticinitialization(*..Test*)"
			+ " || staticinitialization(Test*)))) && !within(com.cybelio.logaspect.Interceptor))", argNames = "")
	void staticInit() {
	}

	/**
	 * Uses only the static part of the join point, so no per-call JoinPoint object with arguments
	 * is needed.
	 */
	@Before(value = "traceMethods()", argNames = "")
	public void traceMethodsBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
		logDebug(thisJoinPointStaticPart, "METHOD-START");
	}

	/**
	 * After advice runs whether the method returns normally or throws, so a FINISH line appears
	 * even for a failing call.
	 */
	@After(value = "traceMethods()", argNames = "")
	public void traceMethodsAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
		logDebug(thisJoinPointStaticPart, "METHOD-FINISH");
	}
	
	@Before(value = "setUpAll()", argNames = "")
	public void setUpAllBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "SETUP-START-ALL");
	}
	
	@After(value = "setUpAll()", argNames = "")
	public void setUpAllAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "SETUP-FINISH-ALL");
	}
	
	@Before(value = "setUpOnce()", argNames = "")
	public void setUpOnceBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "SETUP-START-ONE");
	}
	
	@After(value = "setUpOnce()", argNames = "")
	public void setUpOnceAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "SETUP-FINISH-ONE");
	}
	
	@Before(value = "running()", argNames = "")
	public void runningBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEST-METHOD-START");
	}
	
	@After(value = "running()", argNames = "")
	public void runningAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEST-METHOD-FINISH");
	}
	
	@Before(value = "tearDownOnce()", argNames = "")
	public void tearDownOnceBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEARDOWN-START-ONE");
	}
	
	@After(value = "tearDownOnce()", argNames = "")
	public void tearDownOnceAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEARDOWN-FINISH-ONE");
	}
	
	@Before(value = "tearDownAll()", argNames = "")
	public void tearDownAllBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEARDOWN-ALL-START");
	}
	
	@After(value = "tearDownAll()", argNames = "")
	public void tearDownAllAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "TEARDOWN-ALL-FINISH");
	}
	
	@Before(value = "ruleSetup()", argNames = "")
	public void ruleSetupBefore(JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "RULE-SETUP-START");
	}
	
	@After(value = "ruleSetup()", argNames = "")
	public void ruleSetupAfter(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "RULE-SETUP-FINISH");
	}
	
	@Before(value = "ruleTearDown()", argNames = "")
	public void ruleTearDownBefore(JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "RULE-TEARDOWN-START");
	}
	
	@After(value = "ruleTearDown()", argNames = "")
	public void ruleTearDownAfter(JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "RULE-TEARDOWN-FINISH ");
	}
	
	@Before(value = "staticInit()", argNames = "")
	public void staticInitBefore(final JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "STATIC-INIT-START");
	}
	
	@After(value = "staticInit()", argNames = "")
	public void staticInitAfter(JoinPoint.StaticPart thisJoinPointStaticPart) {
	  logDebug(thisJoinPointStaticPart, "STATIC-INIT-FINISH ");
	}
  
	// writer appenders of the logger that buffer their output
	private static ArrayList<WriterAppender> getAllWriterAppender(final Logger logger) {
	  // Only WriterAppenders with immediate flush turned off are collected; others already write
	  // through and need no change at shutdown.
	  final ArrayList<WriterAppender> was = new ArrayList<WriterAppender>();
	  // A raw Enumeration, so each element is cast to Appender.
	  final Enumeration aps = logger.getAllAppenders();
	  while (aps.hasMoreElements()) {
	    final Appender ap = ((Appender)aps.nextElement());
	    if (ap instanceof WriterAppender && !((WriterAppender)ap).getImmediateFlush()) {
	      was.add(((WriterAppender)ap));
	    }
	  }
	  return was;
	}
  
	/**
	 * Lines take the form nanoTime|threadId|marker|name|params|className|canonicalName. For
	 * example, a call to foo(int, String[]) in a.b.C gives something like
	 * 123|1|METHOD-START|foo|int-java.lang.String[]|a.b.C|a.b.C. For anonymous or local classes
	 * getCanonicalName returns null, and String.join writes that as the text null.
	 */
	public static void logDebug(final JoinPoint.StaticPart staticPart, final String message) {
	  final Thread thread = Thread.currentThread();
	  final Signature signature = staticPart.getSignature();
	  final Class clazz = signature.getDeclaringType();
	  // Method signatures are checked first, then initializers and then constructors; a signature
	  // of any other kind writes no line.
	  if (signature instanceof MethodSignature) {
	    final Method method = ((MethodSignature)signature).getMethod();
	    final String params = getParamsString(method);
	    LOGGER.log(Level.DEBUG, String.join("|",
	    		Long.toString(System.nanoTime()),
	    		Long.toString(thread.getId()),
	    		message,
	    		method.getName(),
	    		params,
	    		clazz.getName(),
	    		clazz.getCanonicalName()));
	  } else {
	    // Static-initializer join points have no member name or parameters, so both fields are
	    // left empty but stay in place to keep the column count the same.
	    if (signature instanceof InitializerSignature) {
	      LOGGER.log(Level.DEBUG, String.join("|",
	    		Long.toString(System.nanoTime()),
	    		Long.toString(thread.getId()), message, "", "", clazz.getName(), clazz.getCanonicalName()));
	    } else {
	      if (signature instanceof ConstructorSignature) {
	        final Constructor constructor = ((ConstructorSignature)signature).getConstructor();
	        final String params = getParamsString(constructor);
	        // Constructor.getName returns the binary class name, such as a.b.Outer$Inner, so it is
	        // reduced to Inner to match the method-name column.
	        final String simpleName = getSimpleName(constructor.getName());
	        LOGGER.log(Level.DEBUG, String.join("|",
	        		Long.toString(System.nanoTime()),
	        		Long.toString(thread.getId()), 
	        		message, simpleName, params, clazz.getName(), clazz.getCanonicalName())); 
	      }
	    }
	  }
	}
  
	private static String getParamsString(final Executable ex) {
	  final ArrayList<String> ar = new ArrayList<String>();
	  // getTypeName renders arrays as int[] rather than [I; a constructor or method with no
	  // parameters gives an empty string.
	  for (final Class cl : ex.getParameterTypes()) {
	    ar.add(cl.getTypeName());
	  }
	  return String.join("-", ar);
	}
	
	// last segment of a name after any '$' and '.' separators
	private static String getSimpleName(String s) {
	  String[] tmp;
	  String temp = s;
	  // The $ split comes before the dot split, so a.b.Outer$Inner becomes Inner in one step; an
	  // anonymous class a.b.Outer$1 becomes 1.
	  if (s.contains("$")) {
	      tmp = s.split(Pattern.quote("$"));
	      temp = tmp[tmp.length-1];
	  }
	  // For a top-level name such as a.b.C, no $ is present and this step alone gives C; a name
	  // with neither separator is returned unchanged.
	  if (temp.contains(".")) {
	      tmp = temp.split(Pattern.quote("."));
	      temp = tmp[tmp.length-1];
	  }
	  return temp;
	}
}
