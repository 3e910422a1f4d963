package app.expression2;

import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;
import net.objecthunter.exp4j.tokenizer.OperatorToken;
import net.objecthunter.exp4j.tokenizer.Token;
import net.objecthunter.exp4j.tokenizer.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/*
  General purpose ShuntingYard algorithm implementation.
  Iterates over Tokens and re-orders them according to
  the operator precedence and associativity rules.

 */
public class ShuntingYard {

  /**
   * @param expression in valid infix notation
   * @return the RPN Token output Queue for the given input string
   * @throws IllegalArgumentException if the expression could not be parsed.
   */
  public static Token[] toRpn(String expression,
                              Map<String, Function> allFunctions,
                              Map<String, Operator> allOperators,
                              Set<String> definedVariables) {

    // Holds functions, operators and group starts until their operands have reached the output.
    Stack<Token> operatorStack = new Stack<Token>();
    List<Token> outputQueue = new ArrayList<>();

    Tokenizer tokenizer = new Tokenizer(expression, allFunctions, allOperators, definedVariables);

    while (tokenizer.hasNext()) {
      Token token = tokenizer.nextToken();

      switch (token.getType()) {
        // operands go straight to the output
        case Token.TOKEN_NUMBER:
        case Token.TOKEN_VARIABLE:
          outputQueue.add(token);
          break;
        // function
        case Token.TOKEN_FUNCTION:
          operatorStack.add(token);
          break;
        // operator
        case Token.TOKEN_OPERATOR:
          // Only operators are popped here, so a group start or function on top stops the loop and
          // nothing crosses an open group.
          while (!operatorStack.empty() && operatorStack.peek().getType() == Token.TOKEN_OPERATOR) {
            OperatorToken o1 = (OperatorToken) token;
            OperatorToken o2 = (OperatorToken) operatorStack.peek();

            // a unary operator never pops a binary one
            if (!(o1.getOperator().getNumOperands() == 1 && o2.getOperator().getNumOperands() == 2) &&
                ((o1.getOperator().isLeftAssociative() &&
                    o1.getOperator().getPrecedence() <= o2.getOperator().getPrecedence())
                    || (o1.getOperator().getPrecedence() < o2.getOperator().getPrecedence()))) {
              // Ties pop only for left-associative operators, so 1-2-3 gives 1 2 - 3 -, while
              // right-associative ones wait for strictly higher precedence.
              outputQueue.add(operatorStack.pop());
            } else {
              break;
            }
          }
          operatorStack.push(token);
          break;
        // group start
        case Token.TOKEN_PARENTHESES_OPEN:
          operatorStack.push(token);
          break;
        // group end
        case Token.TOKEN_PARENTHESES_CLOSE:
          // Move all operators up to the matching group start into the output
          while (operatorStack.peek().getType() != Token.TOKEN_PARENTHESES_OPEN) {
            outputQueue.add(operatorStack.pop());
          }
          // Now pop the left parenthesis as well
          operatorStack.pop();

          // A function right before the group goes to the output as well
          if (!operatorStack.isEmpty() &&
              operatorStack.peek().getType() == Token.TOKEN_FUNCTION) {
            // A function sits below its group start, so it is emitted after all its arguments:
            // max(1,2) gives 1 2 max.
            outputQueue.add(operatorStack.pop());
          }
          break;
        // argument separator
        case Token.TOKEN_SEPARATOR:
          // Flushes the current argument's operators but keeps the group start for the closing
          // group.
          while (!operatorStack.empty() && operatorStack.peek().getType() != Token.TOKEN_PARENTHESES_OPEN) {
            outputQueue.add(operatorStack.pop());
          }
          // A separator outside any group empties the stack and is reported here.
          if (operatorStack.empty() ||
              operatorStack.peek().getType() != Token.TOKEN_PARENTHESES_OPEN) {
            throw new IllegalArgumentException("Misplaced function separator ',' or mismatched " +
                "parentheses");
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown Token type encountered. This should not happen");
      }
    }
    while (!operatorStack.empty()) {
      Token t = operatorStack.pop();

      // Group ends are never pushed, so only an unclosed group start can trigger this.
      if (t.getType() == Token.TOKEN_PARENTHESES_CLOSE || t.getType() == Token.TOKEN_PARENTHESES_OPEN) {
        throw new IllegalArgumentException("Mismatched parentheses detected. Please check the " +
            "expression");
      } else {
        outputQueue.add(t);
      }
    }
    return outputQueue.toArray(new Token[outputQueue.size()]);
  }

}
