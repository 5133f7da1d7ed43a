import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.drarivio.DrarivioClientNetwork;

/**
 * Example: drives the Drarivio client from standard input. Each line is one call of a public method of
 * DrarivioClientNetwork, written as method, TAB, argument, TAB, ... An int parameter is parsed, a
 * String[] parameter takes all remaining arguments. What each call returns is printed on a line of its
 * own. Exits at the end of input.
 */
public class DrarivioExample
{
    public static void main(String[] args) throws Exception
    {
        DrarivioClientNetwork client = new DrarivioClientNetwork();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = input.readLine()) != null)
        {
            if (line.trim().isEmpty())
            {
                continue;
            }
            String[] words = line.split("\t", -1);
            try
            {
                System.out.println(call(client, words[0], Arrays.copyOfRange(words, 1, words.length)));
            }
            catch (Exception e)
            {
                System.out.println("error: " + e);
            }
        }
        // JXTA's threads are not daemons
        System.exit(0);
    }

    private static Object call(DrarivioClientNetwork client, String name, String[] words) throws Exception
    {
        for (Method method : DrarivioClientNetwork.class.getMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            boolean rest = types.length > 0 && types[types.length - 1] == String[].class;
            if (!method.getName().equals(name) || (rest ? words.length < types.length - 1 : words.length != types.length))
            {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                if (types[i] == String[].class)
                {
                    values[i] = Arrays.copyOfRange(words, i, words.length);
                }
                else
                {
                    values[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i]) : words[i];
                }
            }
            return method.invoke(client, values);
        }
        throw new NoSuchMethodException(name + " with " + words.length + " arguments");
    }
}
