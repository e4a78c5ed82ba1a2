/*
 * Evaluates arithmetic expressions with variables, the constants PI and E, and a fixed set of
 * built-in functions, returning a double. The static entry points create a fresh instance, so
 * variables live only for one call. evaluate splits the text on ';' and parses each statement by
 * recursive descent. calcToken reads one token into the shared token, tokenType and curPosition
 * fields, and level1 to level6 each consume tokens at rising precedence. Every level expects the
 * current token to be already read on entry and leaves the next unread token in place on return.
 */
package datamaster.db.structs;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

/**
 * Calculation of arithmetic expressions with variables, constants and built-in functions
 */
public class MathEval {

  /**
   * Calculate Double Value from an expression
   * @param exp is an expression string
   * @param exception is callback exception handler (if not null)
   * @param catchNan if true, if NaN returned, then return 0.0
   * @return evaluated result
   */
  public static Double run(String exp, BiConsumer<Exception, String> exception, boolean catchNan) {
    // An empty string short-circuits to 0.0 without parsing or calling the callback.
    if(exp.isEmpty()) return 0.0;
    MathEval me = new MathEval();
    double res;
    try {
      // Any parse or math error is reported to the callback together with the expression, and the
      // result becomes 0.0. With catchNan, a NaN such as ln(-1) also becomes 0.0, while infinities
      // pass through.
      res = me.evaluate(exp);
    } catch(Exception ex) {
      if(exception != null) exception.accept(ex, exp);
      res = 0.0;
    }
    if(catchNan && (Double.isNaN(res))) res = 0.0;
    return res;
  }

  /**
   * Calculate Integer Value (catch NaN values) from an expression
   * @param exp is an expression string
   * @param exception is callback exception handler (if not null)
   * @return evaluated result
   */
  public static int runInt(String exp, BiConsumer<Exception, String> exception) {
    // NaN is mapped to 0 first, then intValue truncates toward zero: 2.9 gives 2 and -2.9 gives
    // -2.
    return run(exp, exception, true).intValue();
  }

  private enum TokenType {UNDEFINED, DELIMETER, NAME, NUMBER}

  /**
   * Holds only the statement being parsed; evaluate replaces it for each ';'-separated part while
   * vars persist across parts.
   */
  private String term = null;  // Calculated string
  /**
   * Empty after calcToken means the end of the statement was reached, and every parsing level uses
   * that as its stop condition.
   */
  private final StringBuilder token = new StringBuilder();            // String value of extracted token
  private TokenType tokenType = TokenType.UNDEFINED;   // Token type
  /**
   * After calcToken this always points past any trailing whitespace, so level1 and level6 can peek
   * at term.charAt(curPosition) for '=' or '('.
   */
  private int curPosition = 0;          // Current position in calculated string
  /**
   * Looked up case-sensitively and only after vars, so a statement like PI=3 shadows the constant
   * for later statements.
   */
  private final Map<String, Double> consts = Map.of("PI", Math.PI, "E", Math.E);
  private final Map<String, Double> vars = new HashMap<>();
  /**
   * One Funct instance per name is shared by all calls, and its params array is cleared by reset
   * before the arguments of each call are stored.
   */
  private final List<Funct> functs = List.of(new Funct("random", 0), new Funct("abs", 1), new Funct("round", 1),
        new Funct("sin", 1), new Funct("cos", 1), new Funct("tan", 1), new Funct("ln", 1), new Funct("log", 1),
        new Funct("sqrt", 1), new Funct("min", 2), new Funct("max", 2), new Funct("rounddig", 2));

  private static class Funct {
    private final String name;
    private final int numArgs;
    /**
     * Stays null for zero-argument functions, so reset and setParam are only reached when numArgs
     * is positive.
     */
    private Double[] params;

    Funct(String name, int numArgs) {
      this.name = name;
      this.numArgs = numArgs;
      params = null;
      if(this.numArgs > 0) {
        params = new Double[this.numArgs];
        reset();
      }
    }

    void reset() {
      StreamDM.intRange(0, params.length, i -> params[i] = null);
    }

    void setParam(int param, double value) {
      // Indexes beyond the argument count are ignored silently; checkParams then reports any slot
      // left null.
      if(param < params.length) params[param] = value;
    }

    void checkParams() throws Exception {
      for(int i = 0; i < numArgs; i++) {
        if(params[i] == null) throw new Exception("Arguments of function" + name + " are set incorrectly");
      }
    }

    double call() throws Exception {
      double res = 0.0;
      // Names match case-insensitively, so SIN(x) and sin(x) behave the same. Results outside a
      // function's domain, such as log(0), come back as infinity or NaN rather than as an
      // exception.
      if(name.equalsIgnoreCase("random")) res = Math.random();
      else if(name.equalsIgnoreCase("abs")) res = Math.abs(params[0]);
      else if(name.equalsIgnoreCase("round")) res = Math.round(params[0]);
      else if(name.equalsIgnoreCase("sin"))  res = Math.sin(params[0]);
      else if(name.equalsIgnoreCase("cos"))  res = Math.cos(params[0]);
      else if(name.equalsIgnoreCase("tan"))  res = Math.tan(params[0]);
      else if(name.equalsIgnoreCase("ln"))  res = Math.log(params[0]);
      else if(name.equalsIgnoreCase("log"))  res = Math.log10(params[0]);
      else if(name.equalsIgnoreCase("sqrt")) {
        if(params[0] >= 0) res = Math.sqrt(params[0]);
        else throw new Exception("The argument to the SQRT function is invalid");
      }
      else if(name.equalsIgnoreCase("min"))  res = Math.min(params[0], params[1]);
      else if(name.equalsIgnoreCase("max"))  res = Math.max(params[0], params[1]);
      else if(name.equalsIgnoreCase("rounddig")) {
        BigDecimal dec = new BigDecimal(params[0].toString());
        // precision minus scale is the count of integer digits, so adding the second argument
        // gives the significant digits. For 123.456 with 1, that is 6-3+1 = 4, giving 123.5. For
        // 3.14159 with 2, it is 6-5+2 = 3, giving 3.14. Ties use HALF_EVEN. A negative result, as
        // for 0.001234 with 1 (4-6+1 = -1), makes MathContext throw IllegalArgumentException.
        int digits = (int) Math.round(params[1]);
        int prec = dec.precision() - dec.scale() + digits;
        dec = prec == 0 ? dec.setScale(digits, RoundingMode.HALF_EVEN)
              : dec.round(new MathContext(prec, RoundingMode.HALF_EVEN));
        res = dec.doubleValue();
      }
      return res;
    }
  }

  private Funct findFunct(String name) {
    // Case-insensitive search; callers treat a null result as an unknown function.
    return StreamDM.streamDM(functs).filterFirst(funct -> funct.name.equalsIgnoreCase(name));
  }

  private Double constVal(String name) {
    return consts.getOrDefault(name, null);
  }

  private Double varVal(String name) {
    return vars.getOrDefault(name, null);
  }

  private void setVar(String name, Double val) {
    vars.put(name, val);
  }

  /**
   * '=' is a delimiter so that assignments tokenize. ';' is absent because evaluate splits
   * statements before tokenizing.
   */
  private final static String delims = "+-*/%^(),=";

  // Checking of the symbol is whitespace?
  private boolean isSpace(int pos) {
    return ((pos < term.length()) && (Character.isWhitespace(term.charAt(pos))));
  }

  // Checking of the symbol is digit?
  private boolean isDigit(int pos) {
    // '.' counts as a digit, so a run such as 1.2.3 is collected as one token and then rejected by
    // parseDouble in calcToken.
    return ((pos < term.length()) && (Character.isDigit(term.charAt(pos)) || term.charAt(pos)=='.'));
  }

  // Checking of the symbol is delimeter?
  private boolean isDelim(int pos) {
    return (pos < term.length()) &&
          delims.chars().anyMatch(delim -> (char) delim == term.charAt(pos));
  }

  // Checking of the symbol is first in name?
  private boolean isBeginName(int pos) {
    return ((pos < term.length()) && (Character.isJavaIdentifierStart(term.charAt(pos))));
  }

  private String checkName(String name) {
    if(name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return null;
    // Names longer than 32 characters are cut to their first 32, so two long names sharing that
    // prefix refer to the same variable.
    String nameChecked = name.length() <= 32 ? name : name.substring(0, 32);
    // Check the rest of name
    return StreamDM.intRange(1, nameChecked.length())
        .allMatch(i -> Character.isJavaIdentifierPart(nameChecked.charAt(i))) ? nameChecked : null;
  }

  /**
   * Extract next token.
   *
   * @throws Exception on syntax error in the next token
   */
  private void calcToken() throws Exception{
    token.setLength(0);
    tokenType = TokenType.UNDEFINED;
    // Skip all whitespace
    while(isSpace(curPosition)) curPosition++;

    if(isDelim(curPosition)) { // Delimeters
      tokenType = TokenType.DELIMETER;
      token.append(term.charAt(curPosition++));
    } else if(isDigit(curPosition)) { // Number
      tokenType = TokenType.NUMBER;
      int posBegin = curPosition;
      while(isDigit(curPosition)) {
        token.append(term.charAt(curPosition++));
      }
      try {
        // Parsed here only to validate the token; level6 parses it again to get the value.
        Double.parseDouble(token.toString());
      } catch(NumberFormatException e) {
        throw new Exception("Syntax error in number: "+term.substring(posBegin, curPosition)+", "+posBegin);
      }
    } else if(isBeginName(curPosition)) {  // Name
      tokenType = TokenType.NAME;
      int posBegin = curPosition;
      while(curPosition < term.length() && Character.isJavaIdentifierPart(term.charAt(curPosition))) {
        token.append(term.charAt(curPosition++));
      }
      String name = checkName(token.toString());
      if(name == null) {
        throw new Exception("Syntax error in name: "+term.substring(posBegin, curPosition)+", "+posBegin);
      }
      token.setLength(0);
      token.append(name);
    } else if (curPosition < term.length()) {
      token.append(term.charAt(curPosition));
      throw new Exception("Syntax error: "+token+", "+curPosition);
    }
    // Skip all whitespace
    while(isSpace(curPosition)) curPosition++;
  }

  // Level1 of parsing: assignment
  private double level1(double interRes) throws Exception {
    // Detects an assignment by peeking at the raw character after the name, because the whitespace
    // skip in calcToken leaves curPosition on it. In x=3 the first calcToken reads '=' and the
    // second reads 3. An empty right side, as in x=, stores null, and a later use of x then fails
    // with name not found unless x is a constant.
    if(tokenType == TokenType.NAME && curPosition < term.length() && term.charAt(curPosition) == '=') {
      String varName = token.toString();
      calcToken(); calcToken(); // skip name and '='
      if(token.length() == 0) { // empty right part of assignment
        setVar(varName, null);
        return 0.0;
      }
      interRes = level2(interRes);
      setVar(varName, interRes);
    } else {
      interRes = level2(interRes);
    }
    return interRes;
  }

  //    *** level2
  private double level2(double interRes) throws Exception {
    // Precedence from low to high is level2 (+ -), level3 (* / %), level4 (^), level5 (unary sign)
    // and level6 (numbers, names, parentheses, calls). Each loop folds left to right, so 10-4-3
    // gives 3.
    interRes = level3(interRes);
    while(token.length() > 0 && (token.charAt(0) == '+' || token.charAt(0) == '-')) {
      char op = token.charAt(0);
      calcToken();
      double tmp = level3(0.0);
      if(op == '+') {
        interRes += tmp;
      } else if(op == '-') {
        interRes -= tmp;
      }
    }
    return interRes;
  }

  //    *** level3
  private double level3(double interRes) throws Exception {
    interRes = level4(interRes);
    while(token.length() > 0 && (token.charAt(0) == '*' || token.charAt(0) == '/' || token.charAt(0) == '%')) {
      char op = token.charAt(0);
      calcToken();
      double tmp = level4(0.0);
      switch(op) {
        case '*' -> interRes *= tmp;
        case '/' -> {
          // Division or modulo by exact zero raises an exception instead of producing infinity or
          // NaN. The reported position lies just after the divisor.
          if(tmp == 0.0) throw new Exception("Divider - 0: " + curPosition);
          interRes /= tmp;
        }
        case '%' -> {
          if(tmp == 0.0) throw new Exception("Divider - 0: " + curPosition);
          interRes %= tmp;
        }
      }
    }
    return interRes;
  }

  //    *** level4
  private double level4(double interRes) throws Exception {
    interRes = level5(interRes);
    // The loop makes ^ left-associative: 2^3^2 is (2^3)^2 = 64.
    while(token.length() > 0 && token.charAt(0) == '^') {
      calcToken();
      interRes = Math.pow(interRes, level5(0.0));
    }
    return interRes;
  }

  //    *** level5
  private double level5(double interRes) throws Exception {
    // The unary sign sits below ^, so -2^2 negates first and gives 4. A token other than + or -
    // passes straight to level6 with op unused.
    if(token.length() > 0) {
      char op = token.charAt(0);
      if(op == '+' || op == '-') calcToken();
      interRes = level6(interRes);
      if(op == '-') interRes = -interRes;
    }
    return interRes;
  }

  //    *** level6
  private double level6(double interRes) throws Exception {
    if(token.length() <= 0) return interRes;
    char ch = token.charAt(0);
    // Parentheses restart at level1, so an assignment may appear inside, as in (x=2)*3. Empty
    // parentheses () are rejected with the empty-argument-list message.
    if(ch == '(') { // Expression in parentheses
      calcToken();
      if(token.length() <= 0 || token.charAt(0) == ')') {
        int pos = Math.min(curPosition+20, term.length());
        throw new Exception("The function argument list is empty: "+term.substring(curPosition, pos)+", "+curPosition);
      }
      interRes = level1(interRes);
      if(token.length() <= 0 || token.charAt(0) != ')') {
        int pos = Math.min(curPosition+20, term.length());
        throw new Exception("No closing parenthesis: "+term.substring(curPosition, pos)+", "+curPosition);
      }
      calcToken();
    } else if(null == tokenType) {
      throw new Exception("Syntax error: " + token+", "+(curPosition-token.length()));
    } else  switch(tokenType) {
      case NUMBER -> {   // It's a number
        try {
          interRes = Double.parseDouble(token.toString());
        } catch(NumberFormatException e) {
          throw new Exception("Syntax error in number: "+token+", "+(curPosition-token.length()));
        }
        calcToken();
      }
      case NAME -> {     // It's a variable, constant or builtin function call?
        String funcName = token.toString();
        // A name directly followed by '(' is a function call. Otherwise it is a variable, checked
        // before the constants.
        if(curPosition < term.length() && term.charAt(curPosition) == '(') {        // It's a built-in function
          int posBegin = curPosition - funcName.length();
          Funct func = findFunct(funcName);
          if(func == null) {
            throw new Exception("Built-in function with the specified name does not exist: " +
                  funcName + ", " + posBegin);
          }
          // This consumes the name and reads '('. For each argument the loop reads one more token,
          // so the first argument token follows '(' or ','. It stops after numArgs arguments or
          // when no ',' follows. max(1,2,3) therefore fails on the missing ')', and min(1) passes
          // the parenthesis check but fails in checkParams.
          calcToken();
          if(func.numArgs > 0) {
            double[] args = new double[func.numArgs];
            int count = 0;
            do {
              calcToken();
              if(token.length() <= 0 || token.charAt(0) == ')' || token.charAt(0) == ',') {
                int pos = Math.min(curPosition+20, term.length());
                throw new Exception("The argument to the built-in function is missing: "+
                      term.substring(curPosition, pos)+", "+curPosition);
              }
              double param = 0.0;
              param = level1(param);
              args[count] = param;
              count++;
            } while(count < func.numArgs && token.length() > 0 && token.charAt(0) == ',');
            func.reset();
            for(int i = 0; i < count; i++) func.setParam(i, args[i]);
          } else calcToken();

          if(token.length() <= 0 || token.charAt(0) != ')') {
            int pos = Math.min(curPosition+20, term.length());
            throw new Exception("No closing parenthesis in the call of the built-in function: "+
                  term.substring(curPosition, pos)+", "+curPosition);
          }
          func.checkParams();
          interRes = func.call();
        } else {                                      // It's a variable or constant
          Double v = varVal(funcName);
          if(v == null) v = constVal(funcName);
          if(v == null) {
            throw new Exception("Variable / constant name not found: "+
                  funcName+", "+(curPosition-funcName.length()));
          }
          interRes = v;
        }
        // Consumes the closing ')' of a call, or reads the token after a variable or constant.
        calcToken();
      }
      default -> throw new Exception("Syntax error: "+token+", "+(curPosition-token.length()));
    }
    return interRes;
  }

  //    *** Main method ***
  private Double evaluate(String term) throws Exception {
    if(DMUtils.isEmpty(term)) throw new Exception("The expression string is empty");
    List<String> list = new ArrayList<>();
    // StringTokenizer drops empty parts, so "a=2;;a+1" runs two statements. Variables carry over,
    // and only the value of the last non-empty statement is returned: "a=2; b=a*3; b+1" gives 7.
    // If no part yields a token, the result stays null.
    StringTokenizer tokenizer = new StringTokenizer(term, ";");
    while(tokenizer.hasMoreTokens()) list.add(tokenizer.nextToken());
    Double result = null;
    for(String part:list) {
      this.term = part;
      token.setLength(0);
      curPosition = 0;
      calcToken();
      if(token.length() > 0) result = level1(0.0);
    }
    return result;
  }

}
