-- A test design for the VHDL parser: a clocked process with an if and a case on a state
-- register, a combinational process with a downto loop, and a concurrent assignment.
library ieee;
use ieee.std_logic_1164.all;
use ieee.numeric_std.all;

entity design is
  port (
    clk    : in std_logic;
    rst    : in std_logic;
    go     : in std_logic;
    level  : in integer range 0 to 5;
    q      : out unsigned(3 downto 0);
    parity : out std_logic
  );
end entity design;

architecture rtl of design is
  type state_t is (IDLE, RUN, STOP);
  signal state : state_t;
  signal count : unsigned(3 downto 0);
begin
  step : process (clk)
  begin
    if rising_edge(clk) then
      if rst = '1' then
        state <= IDLE;
      else
        case state is
          when IDLE =>
            if go = '1' then
              state <= RUN;
            end if;
          when RUN =>
            count <= count + level;
          when STOP =>
            state <= IDLE;
        end case;
      end if;
    end if;
  end process step;

  odd : process (count)
    variable p : std_logic;
  begin
    p := '0';
    for i in 3 downto 0 loop
      p := p xor count(i);
    end loop;
    parity <= p;
  end process odd;

  q <= count;
end architecture rtl;
