import org.junit.Test;
import java.lang.reflect.Method;
public class ScenesProbe4Test {
    @Test public void loop() throws Exception {
        java.util.Map<String,Integer> fails = new java.util.TreeMap<String,Integer>();
        long t0 = System.currentTimeMillis();
        for (int r = 0; r < 30; r++) for (Method m : ScenesTest.class.getMethods()) {
            if (m.getAnnotation(Test.class) == null) continue;
            ScenesTest t = new ScenesTest(); t.setUp();
            try { m.invoke(t); } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable c = e.getCause(); StackTraceElement at = null;
                for (StackTraceElement st : c.getStackTrace()) if (st.getClassName().equals("ScenesTest")) { at = st; break; }
                String k = m.getName() + " " + c + " @" + at; fails.put(k, fails.containsKey(k) ? fails.get(k) + 1 : 1);
            } finally { t.tearDown(); }
        }
        System.out.println("LOOP ms " + (System.currentTimeMillis() - t0) + " fails " + fails);
    }
}
