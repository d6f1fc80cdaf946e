-- A test design with a syntax error on line 9 (an operator without its right operand).
library ieee;
use ieee.std_logic_1164.all;

entity broken is
  port (a : in std_logic; b : out std_logic);
end entity broken;
architecture rtl of broken is begin
  b <= a and;
end architecture rtl;
