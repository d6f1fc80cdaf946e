-- A test design for the EFSM engine: state registers too wide to enumerate under a state cap,
-- two of 16 bits (2^32 value pairs) and one of 32 bits, each toggling between 0 and 1.
library ieee;
use ieee.std_logic_1164.all;

entity wide is
  port (
    clk : in std_logic;
    q   : out std_logic
  );
end entity wide;

architecture rtl of wide is
  signal a : std_logic_vector(15 downto 0) := x"0000";
  signal b : std_logic_vector(15 downto 0) := x"0000";
  signal w : std_logic_vector(31 downto 0) := x"00000000";
begin
  step : process (clk)
  begin
    if rising_edge(clk) then
      if a = x"0000" then
        a <= x"0001";
      else
        a <= x"0000";
      end if;
      if b = x"0000" then
        b <= x"0001";
      else
        b <= x"0000";
      end if;
      if w = x"00000000" then
        w <= x"00000001";
        q <= '1';
      else
        w <= x"00000000";
        q <= '0';
      end if;
    end if;
  end process step;
end architecture rtl;
