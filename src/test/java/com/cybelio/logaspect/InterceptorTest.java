/*
 * Checks the lines that the woven interceptor writes to Interceptor.LOGGER. In-process tests
 * attach a writer appender through trace, run a job, and compare the lines for one class prefix
 * against exact expected lists. Once trace drops the numeric fields, each line reads marker,
 * member name, dash-joined parameter types, binary class name and canonical class name. The nested
 * classes are targets whose annotations, superclass or names decide which marker the interceptor
 * emits. The manual-run test instead starts Cart in a child JVM through runCart and reads that
 * run's file log in full.
 */
package com.cybelio.logaspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

// Runs under the weaver agent with the jar's own aop.xml, as Surefire is set up in pom.xml.
public class InterceptorTest {
  /**
   * Cart is top-level, so its binary and canonical names are the same string and both trailing
   * fields compare against it.
   */
  private static final String CART = "com.cybelio.logaspect.Cart";

  @Test
  public void tracesMethodsAndConstructorsButNotTestClassConstructors() throws Throwable {
    Cart cart = new Cart();
    // The Item constructor's lines sit between add's start and finish and carry the simple name
    // Item, while only the binary name holds the '$'.
    assertEquals(Arrays.asList(
        "METHOD-START|add|int-java.lang.String|" + CART + "|" + CART,
        "METHOD-START|Item|java.lang.String|" + CART + "$Item|" + CART + ".Item",
        "METHOD-FINISH|Item|java.lang.String|" + CART + "$Item|" + CART + ".Item",
        "METHOD-FINISH|add|int-java.lang.String|" + CART + "|" + CART),
        trace(CART, () -> cart.add(2, "pear")));
    // Constructing the test class must add no line whose class field starts with its name.
    assertEquals(Collections.emptyList(), trace(InterceptorTest.class.getName(), InterceptorTest::new));
  }

  @Test
  public void marksJUnitLifecycleMethodsInsteadOfTracingThem() throws Throwable {
    Lifecycle lifecycle = new Lifecycle();
    List<String> expected = new ArrayList<>();
    // Each row holds a method name, its start marker and its finish marker, so a JUnit 4
    // annotation and its Jupiter counterpart map to the same pair.
    for (String[] method : new String[][] {
        {"beforeClass", "SETUP-START-ALL", "SETUP-FINISH-ALL"}, {"beforeAll", "SETUP-START-ALL", "SETUP-FINISH-ALL"},
        {"before", "SETUP-START-ONE", "SETUP-FINISH-ONE"}, {"beforeEach", "SETUP-START-ONE", "SETUP-FINISH-ONE"},
        {"test", "TEST-METHOD-START", "TEST-METHOD-FINISH"}, {"jupiterTest", "TEST-METHOD-START", "TEST-METHOD-FINISH"},
        {"after", "TEARDOWN-START-ONE", "TEARDOWN-FINISH-ONE"}, {"afterEach", "TEARDOWN-START-ONE", "TEARDOWN-FINISH-ONE"},
        {"afterClass", "TEARDOWN-ALL-START", "TEARDOWN-ALL-FINISH"}, {"afterAll", "TEARDOWN-ALL-START", "TEARDOWN-ALL-FINISH"}}) {
      // The parameter field stays empty because every Lifecycle method takes no arguments.
      String names = "|" + method[0] + "||" + Lifecycle.class.getName() + "|" + Lifecycle.class.getCanonicalName();
      expected.add(method[1] + names);
      expected.add(method[2] + names);
    }
    // The calls run in the same order as the rows above, since the list comparison is ordered.
    assertEquals(expected, trace(Lifecycle.class.getName(), () -> {
      lifecycle.beforeClass();
      lifecycle.beforeAll();
      lifecycle.before();
      lifecycle.beforeEach();
      lifecycle.test();
      lifecycle.jupiterTest();
      lifecycle.after();
      lifecycle.afterEach();
      lifecycle.afterClass();
      lifecycle.afterAll();
    }));
  }

  @Test
  public void marksRuleSetupAndTeardownInsteadOfTracingThem() throws Throwable {
    // Wrapping an empty statement means evaluating the rule runs only Resource's before and after,
    // and Description.EMPTY stands in for a test description.
    Statement rule = new Resource().apply(new Statement() {
      @Override
      public void evaluate() {
      }
    }, Description.EMPTY);
    String names = "||" + Resource.class.getName() + "|" + Resource.class.getCanonicalName();
    assertEquals(Arrays.asList("RULE-SETUP-START|before" + names, "RULE-SETUP-FINISH|before" + names,
        "RULE-TEARDOWN-START|after" + names, "RULE-TEARDOWN-FINISH |after" + names),
        trace(Resource.class.getName(), rule::evaluate));
  }

  @Test
  public void marksStaticInitialisationOfClassesNamedTest() throws Throwable {
    // The trailing '$' limits matches to nested classes, so lines about InterceptorTest itself are
    // filtered out.
    String prefix = InterceptorTest.class.getName() + "$";
    List<String> expected = new ArrayList<>();
    for (String name : new String[] {"LoadedTest", "TestLoaded"}) {
      // Static-init lines have empty name and parameter fields, and the canonical name swaps '$'
      // for '.'.
      String names = "|||" + prefix + name + "|" + prefix.replace('$', '.') + name;
      expected.add("STATIC-INIT-START" + names);
      expected.add("STATIC-INIT-FINISH " + names);
    }
    assertEquals(expected, trace(prefix, () -> {
      // Loaded has no "Test" in its name and serves as the case that must produce no lines.
      for (String name : new String[] {"LoadedTest", "TestLoaded", "Loaded"}) {
        Class.forName(prefix + name);
      }
    }));
  }

  @Test
  public void manualRunIsMarkedAndItsBufferedLogFlushedAtExit() throws Exception {
    // The nameTest property names the run, so the log must open with its start marker and end with
    // its finish marker followed by the flush marker.
    List<String> named = runCart("-DnameTest=cart");
    assertEquals("START-MANUAL:cart", named.get(0));
    // The file log keeps the numeric leading fields, so the line is matched only by its ending.
    assertTrue(named.stream().anyMatch(line -> line.endsWith("|METHOD-FINISH|add|int-java.lang.String|" + CART + "|" + CART)));
    assertEquals(Arrays.asList("FINISH-MANUAL:cart", "Flush-end-of-log"), named.subList(named.size() - 2, named.size()));

    // Without the property no manual markers may appear, yet the flush marker must still come
    // last.
    List<String> unnamed = runCart();
    assertFalse(unnamed.stream().anyMatch(line -> line.contains("MANUAL")));
    assertEquals("Flush-end-of-log", unnamed.get(unnamed.size() - 1));
  }

  // runs Cart in a child JVM with the weaver agent and the README's buffered log4j configuration
  private static List<String> runCart(String... options) throws Exception {
    Path log = Files.createTempFile("trace", ".log");
    Path config = Files.createTempFile("log4j", ".properties");
    Files.write(config, Arrays.asList(
        "log4j.logger.com.cybelio.logaspect.Interceptor=TRACE, file",
        "log4j.appender.file=org.apache.log4j.FileAppender",
        "log4j.appender.file.File=" + log.toString().replace("\\", "/"),
        "log4j.appender.file.BufferedIO=true",
        "log4j.appender.file.ImmediateFlush=false",
        "log4j.appender.file.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.file.layout.ConversionPattern=%m%n"));
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    // Only the -javaagent arguments are copied, so the child is woven like this JVM without
    // inheriting its other options.
    for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (argument.startsWith("-javaagent:")) {
        command.add(argument);
      }
    }
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("-Dlog4j.configuration=" + config.toUri(), "-cp", System.getProperty("java.class.path"), CART));
    // The log is read only after the child exits, and a nonzero exit code fails the test.
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    return Files.readAllLines(log);
  }

  // runs the job with a writer appender on Interceptor.LOGGER and returns the lines whose class
  // name starts with the given one, less their nanoTime and thread id fields
  private static List<String> trace(String className, ThrowingRunnable job) throws Throwable {
    StringWriter out = new StringWriter();
    // The pattern writes the bare message, so each output line is exactly the pipe-separated
    // fields.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
    Interceptor.LOGGER.addAppender(appender);
    try {
      job.run();
    } finally {
      // Removing the appender in finally keeps later logging out of this writer even when the job
      // throws.
      Interceptor.LOGGER.removeAppender(appender);
    }
    List<String> lines = new ArrayList<>();
    for (String line : out.toString().split("\\R")) {
      String[] fields = line.split("\\|");
      // Only seven-field lines whose binary-name field starts with the prefix are kept, so lines
      // with other shapes drop out.
      if (fields.length == 7 && fields[5].startsWith(className)) {
        assertTrue(line, fields[0].matches("\\d+") && fields[1].matches("\\d+"));
        // Both numeric fields and their two pipes are cut off, so "12|1|METHOD-START|..." loses
        // five characters and begins at the marker.
        lines.add(line.substring(fields[0].length() + fields[1].length() + 2));
      }
    }
    return lines;
  }

  /**
   * Every method is empty, so the annotation alone decides which markers the interceptor writes.
   */
  static class Lifecycle {
    @org.junit.BeforeClass public void beforeClass() {}
    @org.junit.jupiter.api.BeforeAll public void beforeAll() {}
    @org.junit.Before public void before() {}
    @org.junit.jupiter.api.BeforeEach public void beforeEach() {}
    @org.junit.Test public void test() {}
    @org.junit.jupiter.api.Test public void jupiterTest() {}
    @org.junit.After public void after() {}
    @org.junit.jupiter.api.AfterEach public void afterEach() {}
    @org.junit.AfterClass public void afterClass() {}
    @org.junit.jupiter.api.AfterAll public void afterAll() {}
  }

  /**
   * Both hooks are empty, so only the interceptor's rule markers show up in the trace.
   */
  static class Resource extends ExternalResource {
    @Override
    protected void before() {
    }

    @Override
    protected void after() {
    }
  }

  /**
   * Its name ends in "Test", which earns static-init markers.
   */
  static class LoadedTest {
  }

  /**
   * Its name starts with "Test", which also earns static-init markers.
   */
  static class TestLoaded {
  }

  static class Loaded {
  }
}
